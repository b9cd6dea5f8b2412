/*
 * Declares the cluster, template, host, queue, job and remote spooler operations that the
 * plug-in's services call, taking ids and returning model types. Cluster lifecycle changes go
 * through the scheduleClusterFor* calls. These take ids and return nothing except creation, which
 * returns the new ClusterData. Actions such as CreateClusterAction and DeleteClusterAction call
 * them and reply at once. Jobs are reached either by cluster and job id or by application id.
 * Spooler operations take an application id or a spooler URI.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterAction
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterInfo
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.TemplateData

/**
 * Clusters, their templates, hosts, queues and jobs, as the services of the plug-in reach them.
 */
@Suppress("TooManyFunctions")
interface ClusterManager {
    // clusters
    fun findCluster(ruleId: String): ClusterData
    /**
     * ClusterInfoAction wraps the returned ClusterData in a one-entry ClusterList.
     */
    fun describeCluster(clusterId: String): ClusterData
    fun clusterInfo(clusterId: String): ClusterInfo
    fun listClusters(): List<ClusterData>
    fun listClusterRules(): Map<String, Pair<String, AclData>>
    fun listClusterActions(clusterId: String): List<ClusterAction>
    fun refreshClusters()
    fun updateAndGetClusterData(clusterId: String): ClusterData
    /**
     * CreateClusterAction passes the keys clusterName and userMode in input.
     */
    fun scheduleClusterForCreation(templateId: String, input: Map<String, String>): ClusterData
    fun scheduleClusterForUpdate(templateId: String, clusterId: String)
    fun scheduleClusterForDeletion(clusterId: String)
    fun scheduleClusterForStop(clusterId: String)
    fun scheduleClusterForStart(clusterId: String)
    fun scheduleClusterForRestore(clusterId: String)
    fun shareCluster(clusterId: String, acl: List<String>)
    /**
     * Takes the same profile, region and role arguments as HpcBackend.clusterList, plus a cluster
     * type and scheduler, and returns states keyed by a String.
     */
    fun listClustersToImport(clusterType: String, scheduler: String, profileName: String, region: String, roleArn: String): Map<String, ClusterState>
    fun importCluster(id: String, label: String, type: String, scheduler: String, userMode: String, input: Map<String, String>): ClusterData

    // templates
    fun addClusterTemplate(template: TemplateData)

    // hosts and queues
    fun hostInfo(hostName: String, clusterId: String): HostData
    fun listHosts(clusterId: String): List<HostData>
    fun listRuleHosts(ruleId: String): List<HostData>
    fun listClusterQueues(clusterId: String): List<QueueData>
    fun listRuleQueues(ruleId: String): List<QueueData>

    // applications and jobs
    fun prepareRemoteForSubmit(application: ApplicationData)
    fun submit(application: ApplicationData)
    fun checkSubmission(application: ApplicationData)
    fun refreshJobs()
    fun listJobs(clusterId: String): List<JobInfo>
    fun spoolerJobs(spoolerUri: String): List<JobInfo>
    /**
     * The arguments are job id, then cluster id, which is the reverse of HpcBackend.jobInfo; the
     * result may be null.
     */
    fun jobInfo(jobId: String, clusterId: String): JobInfo?
    fun applicationInfo(applicationId: String): JobInfo?
    fun listJobActions(clusterId: String, jobId: String): List<JobAction>
    fun listApplicationActions(applicationId: String): List<JobAction>
    /**
     * Returns a String, as HpcBackend.jobAction does; applicationAction takes application ids
     * instead of a cluster and job ids.
     */
    fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String
    fun applicationAction(applicationIds: List<String>, action: JobAction): String

    // remote spooler
    fun browseRspooler(applicationId: String, path: String, sortBy: String): List<SpoolerFileInfo>
    /**
     * fileNames is a single string, and CopyToLocalSpoolerAction passes its spoolerDir as
     * localSpooler.
     */
    fun copyToLocalSpooler(applicationId: String, fileNames: String, path: String, localSpooler: String)
    /**
     * Takes a spooler URI rather than an application id; DeleteRemoteDataAction passes
     * spoolerDirUri.
     */
    fun deleteRemoteData(spoolerUri: String)
}
