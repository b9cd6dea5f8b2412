/*
 * Drives one kind of cluster and its scheduler on behalf of the cluster manager. Lifecycle calls
 * take a ClusterData and return the ClusterData to keep. Queries work on cluster ids. Submission
 * is split into separate calls for preparing, copying local data, submitting and checking.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData

/**
 * A kind of cluster and its scheduler, as the cluster manager drives it.
 */
@Suppress("TooManyFunctions")
interface HpcBackend {
    /**
     * Builds a ClusterData from a parsed template and a map of input values; createCluster is a
     * separate call.
     */
    fun clusterFromTemplate(clusterTemplate: ClusterTemplate, input: Map<String, String>): ClusterData
    /**
     * Completes an imported ClusterData from the given input values.
     */
    fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData
    fun createCluster(cluster: ClusterData): ClusterData
    fun updateCluster(cluster: ClusterData): ClusterData
    fun deleteCluster(cluster: ClusterData): ClusterData
    fun stopCluster(cluster: ClusterData): ClusterData
    fun startCluster(cluster: ClusterData): ClusterData
    /**
     * Returns cluster states, keyed by a String, for the given profile, region and roleArn.
     */
    fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState>
    /**
     * Takes the whole list at once rather than one cluster per call.
     */
    fun refreshClusters(clusters: List<ClusterData>)
    /**
     * Returns the cluster as the backend sees it now, or null when it cannot tell.
     */
    fun clusterData(cluster: ClusterData): ClusterData?
    fun hostInfo(hostName: String, clusterId: String): HostData
    fun listHosts(clusterId: String): List<HostData>
    fun listQueues(clusterId: String): List<QueueData>
    /**
     * ClusterManager exposes only prepareRemoteForSubmit, submit and checkSubmission of these
     * steps; prepareApplication and copyDataFromLocal exist only here.
     */
    fun prepareApplication(application: ApplicationData)
    fun prepareRemoteForSubmit(application: ApplicationData)
    fun copyDataFromLocal(application: ApplicationData)
    fun submit(application: ApplicationData)
    /**
     * Returns the submit command as text, separately from submit itself.
     */
    fun getSubmitCommand(application: ApplicationData): String
    fun checkSubmission(application: ApplicationData)
    /**
     * A suspend function, so it must be called from a coroutine, unlike every other member here.
     */
    suspend fun refreshJobs(clusterId: String)
    /**
     * The cluster id comes first here, the reverse of ClusterManager.jobInfo; the result may be
     * null.
     */
    fun jobInfo(clusterId: String, jobId: String): SubmittedJobData?
    fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String
    fun listJobActions(clusterId: String, jobId: String): List<JobAction>
    /**
     * These take the ApplicationData, where ClusterManager takes an application id or a spooler
     * URI.
     */
    fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo>
    fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String)
    fun deleteRemoteData(application: ApplicationData)
}
