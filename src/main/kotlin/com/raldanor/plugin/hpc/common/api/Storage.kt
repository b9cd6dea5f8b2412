/*
 * Declares the persistence operations for cluster rules, clusters, applications, templates, SSM
 * command logs and jobs, addressed by typed ids or by whole data objects. Every find method
 * returns a non-null result, while loadSsmCommandLog returns a nullable one. State updates take an
 * optional list of prior states and return a Boolean. The lambda overload of listJobs is the only
 * member with a body: it builds a JobFilter and delegates to the overload that takes a filter.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData

@Suppress("TooManyFunctions")
interface Storage {
    fun addRule(rule: ClusterRuleData)
    fun findRule(ruleId: String): ClusterRuleData
    fun listRules(): List<ClusterRuleData>
    fun findCluster(clusterId: String): ClusterData
    fun listClusters(): List<ClusterData>
    fun getClusterTransitionTimeTo(clusterId: String, state: ClusterState): Long
    fun deleteCluster(clusterId: String)
    fun addApplication(application: ApplicationData)
    fun listApplications(): List<ApplicationData>
    /**
     * options defaults to null, so callers may change the state without supplying options.
     */
    fun updateCluster(clusterId: ClusterId, state: ClusterState, options: String? = null)
    fun updateClusterQueues(clusterId: ClusterId, queues: List<QueueName>)
    fun updateClusterAcl(clusterId: ClusterId, acl: AclData)
    fun renameCluster(clusterId: ClusterId, clusterLabel: ClusterLabel)
    fun removeAllRules()
    fun addCluster(cluster: ClusterData)
    fun spoolerApplications(spoolerUri: String): List<ApplicationData>
    /**
     * Sets the job id and the state in one call and takes the same optional from list as
     * updateApplicationState.
     */
    fun updateJobIdAndState(
        application: ApplicationData,
        jobId: JobId,
        state: ApplicationState,
        from: List<ApplicationState>? = null
    ): Boolean

    fun findApplication(applicationId: ApplicationId): ApplicationData
    fun getApplicationTransitionTimeTo(applicationId: ApplicationId, state: ApplicationState): Long
    fun deleteApplication(applicationId: ApplicationId)
    /**
     * This overload and the next one differ only in addressing the application, by id here and by
     * its data object below.
     */
    fun updateApplicationState(
        applicationId: ApplicationId,
        state:
        ApplicationState,
        from: List<ApplicationState>? = null
    ): Boolean

    fun updateApplicationState(
        application: ApplicationData,
        state: ApplicationState,
        from: List<ApplicationState>? = null
    ): Boolean

    fun updateApplicationBackendOperation(application: ApplicationData, backendOperation: String)
    fun addTemplate(template: TemplateData)
    fun listTemplates(): List<TemplateData>
    fun findTemplate(templateId: TemplateId): TemplateData
    fun deleteTemplate(templateId: TemplateId)
    fun renameTemplate(templateId: TemplateId, templateName: TemplateName)
    fun addSsmCommandLog(ssmCommandData: SsmCommandData)
    /**
     * SSM command logs are addressed by the triple of entity, entityId and operation, and the load
     * and delete methods below take the same triple.
     */
    fun updateSsmCommandOutcome(
        entity: Entity,
        entityId: EntityId,
        operation: SsmCommandId,
        outcome: SsmCommandData.SsmOutcome,
        message: String
    )

    fun loadSsmCommandLog(entity: Entity, entityId: EntityId, operation: SsmCommandId): SsmCommandData?
    fun listRunningSsmCommands(clusterId: ClusterId): List<SsmCommandData>
    fun deleteSsmCommandLog(entity: Entity, entityId: EntityId, operation: SsmCommandId)
    /**
     * Callers that pass no filter get the default JobFilter().
     */
    fun listJobs(filter: JobFilter = JobFilter()): List<JobInfo>
    fun addOrUpdateJob(job: JobInfo)
    fun updateJob(job: JobInfo)
    fun findJob(clusterId: ClusterId, jobId: JobId): JobInfo

    /**
     * Lets callers configure the filter in a receiver block, as in listJobs { ... }.
     * JobFilter.filter(init) produces the JobFilter that is passed on to the overload above.
     */
    fun listJobs(init: JobFilter.() -> Unit): List<JobInfo> =
        listJobs(JobFilter.filter(init))
}
