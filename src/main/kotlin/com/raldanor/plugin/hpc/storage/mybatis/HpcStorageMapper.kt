package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData
import org.apache.ibatis.annotations.Param

internal interface HpcStorageMapper {
    // Table create methods must be the first

    /**
     * Create the table for cluster rules.
     *
     */
    fun createRulesTable(@Param("lang") lang: String)

    /**
     * Create the table for clusters list.
     *
     */
    fun createClustersTable(@Param("lang") lang: String)

    /**
     * Create the table for applications.
     *
     */
    fun createApplicationsTable(@Param("lang") lang: String)

    /**
     * Create the table for jobs.
     *
     */
    fun createJobsTable(@Param("lang") lang: String)

    /**
     * Create the table for cluster templates.
     *
     */
    fun createTemplateTable(@Param("lang") lang: String)

   /**
    * Create the table for events.
    *
    */
    fun createEventsTable(@Param("lang") lang: String)

    /**
     * Create the table for SSM commands.
     *
     */
    fun createSsmCommandTable(@Param("lang") lang: String)

    // Cluster rules methods

    /**
     * Remove all rules from database.
     *
     */
    fun deleteRules()

    /**
     * Insert a rule in the database.
     *
     * @param[rule] the instance of {@link ClusterRuleData} to be stored in the database
     */
    fun insertRule(rule: ClusterRuleData)

    /**
     * Load all stored rules from the database.
     *
     * @return the list of stored rules
     */
    fun loadRules(): List<Map<String, String>>

    /**
     * Load a single rule for provided ruleId.
     *
     * @param[ruleId] a rule identifier
     * @return the matching rule
     */
    fun loadRule(@Param("id") ruleId: String): Map<String,String>?

    // Cluster methods

    /**
     * Insert a cluster in the database.
     *
     * @param[cluster] the cluster to be stored in the database
     */
    fun insertCluster(cluster: ClusterData)

    /**
     * Load all stored clusters from the database.
     *
     * @return a list of clusters that match the query
     */
    fun loadClusters(): List<Map<String, String>>

    /**
     * Load a single cluster for a given cluster identifier.
     *
     * @param[clusterId] a cluster identifier
     * @return the cluster information matching clusterId
     */
    fun loadCluster(@Param("id") clusterId: String): Map<String, String>?

    /**
     * Update a specific cluster status in the database.
     *
     * @param[clusterId] the cluster identifier
     * @param[state] the cluster state to be saved
     * @param[options] a cluster option description to be saved
     */
    fun updateCluster(@Param("id") clusterId: String, @Param("state") state: ClusterState,
                 @Param("options") options: String?)

    /**
     * Update a specific cluster list of queues in the database.
     *
     * @param[clusterId] the cluster identifier to update
     * @param[queues] a list of queues to be saved
     */
    fun updateClusterQueues(@Param("id") clusterId: String, @Param("queues") queues: List<String>)

    /**
     * Update a specific cluster acl information in the database.
     *
     * @param[clusterId] the cluster identifier to update
     * @param[acl] the acl data to be saved
     */
    fun updateClusterAcl(@Param("id") clusterId: String, @Param("acl") acl: AclData)

    /**
     * Update a specific cluster with a new label.
     *
     * @param[clusterId] the cluster identifier to update
     * @param[clusterLabel] the new cluster label.
     */
    fun renameCluster(@Param("id") clusterId: String, @Param("label") clusterLabel: String)

    /**
     * Remove a specific cluster from the database.
     *
     * @param[clusterId] a cluster identifier
     */
    fun deleteCluster(@Param("id") clusterId: String)

    // Application methods

    /**
     * Insert an application in the database.
     *
     * @param[application] the application to be stored in the database
     */
    fun insertApplication(application: ApplicationData)

    /**
     * Load all stored applications from the database.
     *
     * @return a list of applications
     */
    fun loadApplications(): List<Map<String,String>>

    /**
     * Load a single application from the database.
     *
     * @param[applicationId] a application identifier
     * @return the loaded application data
     */
    fun loadApplication(@Param("id") applicationId: String): Map<String, String>?

    /**
     * Load all stored applications for given spooler uri from the database.
     *
     * @param[spoolerUri] a spooler uri
     * @return a list of applications
     */
    fun loadApplicationsBySpoolerUri(@Param("uri") spoolerUri: String): List<Map<String,String>>

    /**
     * Atomically update the values of job identifier running metadata for an
     * application in the database.
     *
     * @param[applicationId] an application identifier
     * @param[jobId] a job identifier
     * @param[state] the application state to be saved
     * @param[from] the list of application current states to be checked before
     * updating
     * @return the number of updated rows, it should be 1 on success
     */
    fun updateApplicationJobIdAndState(@Param("id") applicationId: String, @Param("jobId") jobId: String,
                                  @Param("state") state: ApplicationState,
                                  @Param("from") from: List<ApplicationState>?): Int

    /**
     * Atomically update the values of the application running state for an
     * application in the database.
     *
     * @param[applicationId] an application identifier
     * @param[state] the application state to be saved
     * @param[from] the list of application current states to be checked before
     * updating
     * @return the number of updated rows, it should be 1 on success
     */
    fun updateApplicationState(@Param("id") applicationId: String, @Param("state") state: ApplicationState,
                          @Param("from") from: List<ApplicationState>?): Int

    /**
     * Update the value of the application running backend operation for an
     * application in the database.
     *
     * @param[applicationId] an application identifier
     * @param[backendOperation] the application backend operation to be saved
     */
    fun updateApplicationBackendOperation(@Param("id") applicationId: String,
                                         @Param("backendOperation")
                                         backendOperation: String)

    /**
     * Remove a specific application from the database.
     *
     * @param[applicationId] an application identifier
     */
    fun deleteApplication(@Param("id") applicationId: String)

    // Job methods

    /**
     * Insert a job in the database.
     *
     * @param[job] a job to be stored in the database
     */
    fun insertJob(job: JobInfo)

    /**
     * Update a specific job status in the database.
     *
     * @param[job] the job to be updated
     */
    fun updateJob(job: JobInfo)

    /**
     * Load the jobs from the database matching a specific filter.
     *
     * @param[filter] the filter
     * @return the job information matching the filter
     */
    fun loadJobs(@Param("filter") filter: JobFilter): List<Map<String, String>>

    /**
     * Load a single job from the database.
     *
     * @param[jobId] the identifier for a job
     * @param[clusterId] the identifier for a cluster
     * @return the job information aggregated with specific cluster information
     */
    fun loadJob(@Param("jobId") jobId: String, @Param("clusterId") clusterId: String): Map<String, String>?

    /**
     * Remove the jobs for a specific application from the database.
     *
     * @param[applicationId] the application identifier
     */
    fun deleteJobsForApplication(@Param("applicationId") applicationId: String)

    // Event methods

    /**
     * Insert an event in the database.
     *
     * @param[entity] the event entity type
     * @param[event] the event type
     * @param[id] the event identifier
     * @param[time] the current time
     */
    fun insertEvent(@Param("entity") entity: String, @Param("event") event: String, @Param("id") id: String, @Param("time") time: Long)

    /**
     * Return the last occurrence of an event in the database.
     *
     * @param[entity] the event entity type
     * @param[event] the event type
     * @param[id] the event identifier
     * @return the event time
     */
    fun eventTime(@Param("entity") entity: String, @Param("event") event: String, @Param("id") id: String): Long?

    /**
     * Delete an event from the database.
     *
     * @param[entity] the event entity type
     * @param[id] the event identifier
     */
    fun deleteEvents(@Param("entity") entity: String, @Param("id") id: String)

    // Template methods

    /**
     * Insert a cluster template in the database.
     *
     * @param[template] the template to be stored in the database
     */
    fun insertTemplate(template: TemplateData)

    /**
     * Load all stored templates from the database.
     *
     * @return a list of templates that match the query
     */
    fun loadTemplates(): List<Map<String, String>>

    /**
     * * Load a single template for a given template identifier.
     *
     * @param[templateId] a template identifier
     * @return the template information matching templateId
     */
    fun loadTemplate(@Param("id") templateId: String): Map<String, String>?

    /**
     * * Remove a single template for a given template identifier.
     *
     * @param[templateId] the identifier for the template to be removed
     */
    fun deleteTemplate(@Param("id") templateId: String)

    /**
     * * Rename a single template for a given template identifier.
     *
     * @param[templateId] the identifier for the template to be renamed
     * @param[templateName] the new name for the template.
     */
    fun renameTemplate(@Param("id") templateId: String, @Param("name") templateName: String)

    // SSM Commands methods

    /**
     * Insert an SSM command in the log table of the database.
     *
     * @param[ssmCommandData] an SSM command data to be logged into the database
     */
    fun insertSsmCommandLog(ssmCommandData: SsmCommandData)

    /**
     * Update an SSM command log record in the database.
     *
     * @param[entity] the entity which the SSM command is about
     * @param[entityId] the entity that is related to the SSM command
     * @param[operation] the logged SSM command
     * @param[outcome] the outcome of the SSM command execution
     * @param[message] the message returned by the SSM command execution
     */
    fun updateSsmCommandLog(@Param("entity") entity: String, @Param("id") entityId: String,
                            @Param("operation") operation: String,
                            @Param("outcome") outcome: String, @Param("message") message: String)

    /**
     * Load a specific SSM command log record from the database.
     *
     * @param[entity] the entity which the SSM command is about
     * @param[entityId] the entity that is related to the SSM command
     * @param[operation] the logged SSM command
     * @return the loaded SSM command data
     */
    fun loadSsmCommandLog(@Param("entity") entity: String, @Param("id") entityId: String,
                          @Param("operation") operation: String) : Map<String, String>?

    /**
     * Delete an SSM command log either for the entity or for the specific type of operation
     *
     * @param[entity] the entity which the SSM command is about
     * @param[entityId] the entity that is related to the SSM command
     * @param[operation] the logged SSM command
     */
    fun deleteSsmCommandLog(@Param("entity") entity: String, @Param("id") entityId: String,
                            @Param("operation") operation: String? = null)

    /**
     * Load all the stored SSM commands related to a specific cluster
     * with a specific outcome.
     *
     * @param[clusterId] the identifier for the cluster
     * @param[outcome] the expected outcome for all the SSM command data to retrieve
     */
    fun loadSsmCommandsByClusterAndOutcome(
            @Param("clusterId") clusterId: String,
            @Param("outcome") outcome : SsmCommandData.SsmOutcome) : List<Map<String, String>>
}
