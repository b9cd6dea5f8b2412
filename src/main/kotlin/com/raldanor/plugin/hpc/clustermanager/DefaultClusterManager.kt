/*
 * Routes cluster, template, job and application requests to the backend picked by each cluster's
 * stored backend name, and keeps the container's storage in step with what the backends report.
 * Calls that schedule a lifecycle change only write a WAITING_* or UNKNOWN state, and
 * updateAndGetClusterData returns such clusters as stored; in other states it asks the backend for
 * fresh data and writes state, changed options and queues back. Templates go through the first
 * parser that accepts them, and ParallelCluster3 templates are first checked by the
 * ParallelCluster CLI using temporary credentials. Batch operations log each failure and carry on,
 * and the class keeps no mutable state of its own beyond the container and rule manager.
 */
package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster3Cli
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplate
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplateParser
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.CommandFailureException
import com.raldanor.plugin.hpc.clustermanager.rules.RuleManager
import com.raldanor.plugin.hpc.common.measureTime
import com.raldanor.plugin.hpc.common.pmap
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterAction
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterInfo
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.model.TemplateInfo
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The rule manager resolves rule ids for findCluster, listRuleHosts, listRuleQueues and
 * listClusterRules; everything else goes through the container.
 */
class DefaultClusterManager(val container: PluginContainer, private val rules: RuleManager) : ClusterManager {

    /**
     * Storage, backend factory and logger are fetched from the container on every call rather than
     * held in fields.
     */
    private fun storage() = container.storage()
    private fun backendFactory() = container.backendFactory()
    internal fun log() = container.log()

    /**
     * Clusters are grouped by backend name so each backend gets one call with all of its clusters;
     * a failing backend is logged and the remaining backends still refresh.
     */
    override fun refreshClusters() {
        storage()
            .listClusters()
            .groupBy { it.backendName }
            .forEach { (backendName, clusters) ->
                try {
                    backendFactory().backend(backendName).refreshClusters(clusters)
                } catch (e: Exception) {
                    log().error("refreshClusters failed for backend $backendName", e)
                }
            }
    }

    /**
     * Cluster ids come from all stored applications with duplicates removed, so applications on
     * clusters a, a and b cause two refreshes; runBlocking waits for every parallel refresh on the
     * IO dispatcher before submitted applications are refreshed.
     */
    override fun refreshJobs() {
        runBlocking(Dispatchers.IO) {
            val clustersToRefresh = storage().listApplications().map { it.clusterId }.distinct()
            clustersToRefresh.pmap {
                try {
                    measureTime(log(), "refreshJobs on cluster $it") {
                        // A cluster id with no stored cluster makes backend return null, so that
                        // cluster is skipped.
                        backend(it)?.refreshJobs(it)
                    }
                } catch (e: Exception) {
                    log().error("refreshJobs failed for cluster $it", e)
                }
            }
        }
        container.applicationManager().refreshSubmittedApplications()
    }

    /**
     * Only the owner may browse; a non-owner, a missing application or a failing remote command
     * each yield an empty list, and a missing application is logged with the same permission
     * message as a non-owner.
     */
    override fun browseRspooler(applicationId: String, path: String, sortBy: String): List<SpoolerFileInfo> {
        val permissionDeniedErrorMessage = "Permission denied to browse remote spooler for application $applicationId"

        return try {
            val application = storage().findApplication(applicationId)

            if (container.currentUser() != application.owner) {
                log().error(permissionDeniedErrorMessage)
                return listOf()
            }

            // The elvis fallback gives an empty list when the cluster has no resolvable backend or
            // the backend returns null.
            backend(application.clusterId)?.browseRspooler(application, path, sortBy).also {
                log().debug("Browsing remote spooler for application $applicationId")
            } ?: listOf()
        } catch (e: EntityNotFoundException) {
            log().error(permissionDeniedErrorMessage)
            listOf()
        } catch (e: CommandFailureException) {
            log().error(e.message)
            listOf()
        }
    }

    /**
     * Here a missing application throws to the caller, while an unresolvable cluster makes the
     * copy a no-op.
     */
    override fun copyToLocalSpooler(applicationId: String, fileNames: String, path: String, localSpooler: String) {
        val application = storage().findApplication(applicationId)
        backend(application.clusterId)?.copyToLocalSpooler(application, fileNames, path, localSpooler)
    }

    /**
     * Remote cleanup and the job kill share one try block, so the application record is deleted
     * even when either backend call fails.
     */
    override fun deleteRemoteData(spoolerUri: String) {
        storage()
            .spoolerApplications(spoolerUri)
            .forEach { application ->
                try {
                    backend(application.clusterId)?.deleteRemoteData(application)

                    // A submitted job is killed only after its remote data has been removed.
                    if (application.jobSubmitted()) {
                        log().info("Deleting job ${application.jobId()} associated with application ${application.id}")
                        backend(application.clusterId)?.jobAction(application.clusterId, listOf(application.jobId()), JobAction.KILL)
                    }
                } catch (e: Exception) {
                    log().error("Failed to delete remote data for application ${application.id}.", e)
                }

                log().info("Deleting application ${application.id}")
                container.applicationManager().deleteApplication(application)
            }
    }

    override fun findCluster(ruleId: String) = rules.findRule(ruleId).findCluster(container)

    override fun clusterInfo(clusterId: String): ClusterInfo = storage().findCluster(clusterId).let { ClusterInfo(it.id, it.label) }

    /**
     * The backend name is built as type and scheduler joined by an underscore, with the scheduler
     * left as given; clusters whose id is already in storage are dropped from the result.
     */
    override fun listClustersToImport(clusterType: String, scheduler: String, profileName: String, region: String, roleArn: String): Map<String, ClusterState> =
        backendFactory().backend("${clusterType}_${scheduler}").clusterList(profileName, region, roleArn).let { clusterData ->
            val alreadySharedClusters = storage().listClusters().map { it.id }
            clusterData.filterNot { alreadySharedClusters.contains(it.key) }
        }

    override fun submit(application: ApplicationData) {
        backend(application.clusterId)?.submit(application)
    }

    override fun prepareRemoteForSubmit(application: ApplicationData) {
        backend(application.clusterId)?.prepareRemoteForSubmit(application)
    }

    /**
     * Jobs stored for the spooler's applications are returned together with one JobInfo built from
     * each application that has no job yet, so applications A and B with jobs only for A give A's
     * jobs plus a JobInfo for B.
     */
    override fun spoolerJobs(spoolerUri: String): List<JobInfo> {
        val applications = storage().spoolerApplications(spoolerUri)
        val applicationIds = applications.map { it.id }
        val jobs = storage().listJobs { this.applicationIds = applicationIds }
        val jobsApplicationIds = jobs.map { it.applicationId }.distinct()
        val applicationsWithoutAssociatedJob = applications.filterNot { jobsApplicationIds.contains(it.id) }

        return (jobs + applicationsWithoutAssociatedJob.map { JobInfo(it) })
    }

    /**
     * When the cluster has no backend or the backend returns no data, a placeholder host marked
     * unavailable with reason "DELETED" is returned instead of null.
     */
    override fun hostInfo(hostName: String, clusterId: String): HostData {
        val hostData = backend(clusterId)?.hostInfo(hostName, clusterId)
        return hostData ?: HostData.createUnavailableHost(hostName, clusterId, "DELETED")
    }

    private fun templateParsers(): List<TemplateParser<*>> = listOf(ParallelClusterTemplateParser)
    /**
     * The first parser whose accept returns true parses the template; if none accepts, a plain
     * Exception naming the template is thrown.
     */
    private fun parseTemplate(template: TemplateData): ClusterTemplate = templateParsers().firstOrNull { it.accept(template) }?.parse(template)
        ?: throw Exception("No parser found for Template[id=${template.id}, name=${template.name}]")

    /**
     * Templates that fail to parse are logged and left out, so one bad template does not break the
     * whole list.
     */
    fun listTemplates(): List<TemplateInfo> {
        return storage().listTemplates().map {
            try {
                parseTemplate(it).templateInfo
            } catch (ex: Exception) {
                log().error("[DefaultClusterManager.listTemplates] error parsing template ${it.id}: ${ex.message}")
                null
            }
        }.filterNotNull()
    }

    override fun addClusterTemplate(template: TemplateData) {

        val templateOptions = template.options
        // The type option is read for every template; only ParallelCluster3 templates get the
        // extra CLI validation below.
        val type = with(ParallelClusterTemplateParser) { templateOptions.requireParameter("type") }

        // Inside this block templateOptions is the receiver, so each requireParameter call reads
        // from the template's options.
        with(templateOptions) {
            if (type == "ParallelCluster3") {
                val profileName = with(ParallelClusterTemplateParser) { requireParameter("profileName") }
                val roleArn = with(ParallelClusterTemplateParser) { requireParameter("pclusterRoleArn") }
                val config = with(ParallelClusterTemplateParser) { requireParameter("config") }
                val region = with(ParallelClusterTemplateParser) { requireParameter("region") }
                val awsCredentialsProvider = TemporaryCredentialsProvider(container, profileName, region, roleArn)
                // Validation runs with temporary credentials built from the template's profile,
                // region and role before anything is stored.
                parallelClusterCli(awsCredentialsProvider).validateClusterConfig(region, config)
            }
        }

        // Parsing before the save means a template that no parser accepts throws here and is never
        // stored.
        parseTemplate(template)
        storage().addTemplate(template)
    }

    /**
     * A cluster in a waiting state is returned exactly as stored, without contacting the backend.
     */
    override fun updateAndGetClusterData(clusterId: String): ClusterData {
        val previousClusterData = describeCluster(clusterId)
        if (previousClusterData.state.isWaitingState()) {
            return previousClusterData
        } else {
            val updatedCluster = backend(clusterId)?.clusterData(previousClusterData)
            return if (updatedCluster != null) {
                // Options are passed only when the backend reported different ones; otherwise null
                // is passed for them.
                storage().updateCluster(clusterId, updatedCluster.state,
                    if (previousClusterData.options != updatedCluster.options) updatedCluster.options else null)
                // Queues are written on every successful refresh, whether or not the options
                // changed.
                storage().updateClusterQueues(clusterId, updatedCluster.queues)
                updatedCluster
            } else {
                // This branch is reached when the cluster has no resolvable backend or the backend
                // returns no data.
                throw Exception("Up to date cluster data for cluster $clusterId cannot be retrieved")
            }
        }
    }

    /**
     * The backend is chosen by the parsed template's backend name, and the ClusterData it builds
     * is stored and returned.
     */
    override fun scheduleClusterForCreation(templateId: String, input: Map<String, String>): ClusterData {
        val template = parseTemplate(storage().findTemplate(templateId))
        val clusterData = container.backendFactory().backend(template.backend).clusterFromTemplate(template, input)
        storage().addCluster(clusterData)
        return clusterData
    }

    /**
     * Validation runs before any change is written; the parsed template must be a
     * ParallelClusterTemplate or the cast throws.
     */
    override fun scheduleClusterForUpdate(templateId: String, clusterId: String) {
        val templateData = storage().findTemplate(templateId)
        validateUpdate(clusterId, templateData)
        val template = parseTemplate(templateData) as ParallelClusterTemplate
        val cluster = container.storage().findCluster(clusterId)
        // The stored options JSON is read as ParallelCluster options, only its config is replaced
        // by the template's raw config, and it is saved together with the WAITING_FOR_UPDATE
        // state.
        val options = Gson().fromJson(cluster.options, ParallelCluster.ParallelClusterOptions::class.java)
        val newOptions = options.copy(config = template.rawConfig)
        val newState = ClusterState.WAITING_FOR_UPDATE
        container.storage().updateCluster(clusterId, newState, Gson().toJson(newOptions))
    }

    /**
     * Follows the same steps as addClusterTemplate, but asks the CLI to validate an update of the
     * given cluster; templates of other types pass without a check.
     */
    private fun validateUpdate(clusterId: String, templateData: TemplateData) {
        val templateOptions = templateData.options
        val type = with(ParallelClusterTemplateParser) { templateOptions.requireParameter("type") }

        with(templateOptions) {
            if (type == "ParallelCluster3") {
                val profileName = with(ParallelClusterTemplateParser) { requireParameter("profileName") }
                val roleArn = with(ParallelClusterTemplateParser) { requireParameter("pclusterRoleArn") }
                val config = with(ParallelClusterTemplateParser) { requireParameter("config") }
                val region = with(ParallelClusterTemplateParser) { requireParameter("region") }
                val awsCredentialsProvider = TemporaryCredentialsProvider(container, profileName, region, roleArn)
                parallelClusterCli(awsCredentialsProvider).validateClusterUpdate(region, clusterId, config)
            }
        }
    }

    /**
     * A new CLI instance is built for each validation, bound to the credentials passed in.
     */
    private fun parallelClusterCli(awsCredentialsProvider: TemporaryCredentialsProvider) = ParallelCluster3Cli(container.log(), awsCredentialsProvider)

    /**
     * The backend name uses the lowercased scheduler while the stored scheduler is uppercased, so
     * type T with scheduler Abc gives backend T_abc and scheduler ABC; the ClusterData returned by
     * the backend, not the draft, is what gets stored.
     */
    override fun importCluster(id: String, label: String, type: String, scheduler: String, userMode: String, input: Map<String, String>) =
        container.backendFactory().backend("${type}_${scheduler.lowercase()}").importedCluster(
            ClusterData(
                id,
                label,
                ClusterState.UNKNOWN, "${type}_${scheduler.lowercase()}",
                scheduler.uppercase(),
                listOf(), AclData(AclData.AclPriority.ALLOW, listOf("allow-to[applications:admin]", "admin-only")),
                RemoteUserMapper.readFromString(userMode)
            ), input
        ).also { storage().addCluster(it) }

    /**
     * The ACL is built from the two fixed admin entries plus one allow-to entry per given name, so
     * ["g1"] adds "allow-to[applications:g1]".
     */
    override fun shareCluster(clusterId: String, acl: List<String>) = container.storage()
        .updateClusterAcl(
            clusterId,
            AclData(
                AclData.AclPriority.ALLOW,
                listOf("allow-to[applications:admin]", "admin-only") + acl.map { "allow-to[applications:$it]" }
            )
        )

    /**
     * This and the three methods below only write a target state to storage and contact no
     * backend; restore writes UNKNOWN.
     */
    override fun scheduleClusterForDeletion(clusterId: String) {
        storage().updateCluster(clusterId, ClusterState.WAITING_FOR_DELETION)
    }

    override fun scheduleClusterForStop(clusterId: String) {
        storage().updateCluster(clusterId, ClusterState.WAITING_FOR_STOP)
    }

    override fun scheduleClusterForStart(clusterId: String) {
        storage().updateCluster(clusterId, ClusterState.WAITING_FOR_START)
    }

    override fun scheduleClusterForRestore(clusterId: String) {
        storage().updateCluster(clusterId, ClusterState.UNKNOWN)
    }

    /**
     * Any lookup failure is logged and turned into null rather than thrown.
     */
    override fun applicationInfo(applicationId: String): JobInfo? {
        return try {
            JobInfo(storage().findApplication(applicationId))
        } catch (e: Exception) {
            log().error("Application $applicationId not found", e)
            null
        }
    }

    /**
     * The stored job is read first; when the backend returns fresh data it is merged with the
     * owning application and saved, otherwise the stored job is returned as it is.
     */
    override fun jobInfo(jobId: String, clusterId: String): JobInfo? {
        return try {
            val currentJobInfo = container.storage().findJob(clusterId, jobId)
            val backend = backend(clusterId)
            val newJobInfo = backend?.jobInfo(clusterId, jobId)
            newJobInfo?.let {
                val jobInfo = JobInfo(container.storage().findApplication(currentJobInfo.applicationId), it)
                container.storage().updateJob(jobInfo)
                jobInfo
            } ?: currentJobInfo
        } catch (e: Exception) {
            // A missing job or application, or a backend error, leads here and gives null.
            log().error("Could not find job $jobId on cluster $clusterId", e)
            null
        }
    }

    override fun checkSubmission(application: ApplicationData) {
        backend(application.clusterId)?.checkSubmission(application)
    }

    /**
     * An unresolvable cluster or a null result from the backend gives an empty string.
     */
    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction) =
        backend(clusterId)?.jobAction(clusterId, jobIds, action) ?: ""

    /**
     * Only KILL has an effect, and it is applied to each id in turn; every other action is ignored
     * and the result is always an empty string.
     */
    override fun applicationAction(applicationIds: List<String>, action: JobAction): String {
        for (applicationId in applicationIds) {
            when (action) {
                JobAction.KILL -> applicationKill(applicationId)
                else -> {
                }
            }
        }
        return ""
    }

    override fun describeCluster(clusterId: String) = storage().findCluster(clusterId)
    override fun listClusterRules(): Map<String, Pair<String, AclData>> = rules.listRules()
    override fun listClusters() = storage().listClusters()

    /**
     * An unresolvable cluster gives an empty host list; listClusterQueues below uses the same
     * fallback.
     */
    override fun listHosts(clusterId: String) = backend(clusterId)?.listHosts(clusterId) ?: listOf()
    override fun listRuleHosts(ruleId: String) = rules.findRule(ruleId).listHosts()

    override fun listJobs(clusterId: String) = storage().listJobs { clusterIds = listOf(clusterId) }

    override fun listClusterQueues(clusterId: String) = backend(clusterId)?.listQueues(clusterId) ?: listOf()
    override fun listRuleQueues(ruleId: String) = rules.findRule(ruleId).listQueues()

    /**
     * Backend errors and a missing backend both end in an empty list.
     */
    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> {
        return try {
            backend(clusterId)?.listJobActions(clusterId, jobId)
        } catch (e: Exception) {
            log().error("Job actions could not be retrieved for job $jobId on cluster $clusterId", e)
            null
        } ?: listOf()
    }

    /**
     * A killable application state offers KILL, any other state offers NO_ACTION, and a lookup
     * failure gives an empty list.
     */
    override fun listApplicationActions(applicationId: String): List<JobAction> {
        return try {
            val application = storage().findApplication(applicationId)
            when (application.state.killable()) {
                true -> listOf(JobAction.KILL)
                else -> listOf(JobAction.NO_ACTION)
            }
        } catch (e: Exception) {
            log().error("listApplicationActions for application $applicationId failed", e)
            null
        } ?: listOf()
    }

    /**
     * Available actions depend only on the stored state; any state not listed offers just REFRESH.
     */
    override fun listClusterActions(clusterId: String): List<ClusterAction> {
        val cluster = storage().findCluster(clusterId)
        return when (cluster.state) {
            ClusterState.READY -> listOf(ClusterAction.STOP, ClusterAction.SHARE, ClusterAction.RENAME, ClusterAction.REFRESH, ClusterAction.RESTORE)
            ClusterState.CREATING -> listOf(ClusterAction.RENAME, ClusterAction.REFRESH)
            ClusterState.UPDATING -> listOf(ClusterAction.RENAME, ClusterAction.REFRESH)
            ClusterState.ERROR -> listOf(ClusterAction.RENAME, ClusterAction.DELETE, ClusterAction.RESTORE)
            // a stopped cluster can be deleted only when no application refers to it
            ClusterState.STOPPED -> listOf(ClusterAction.START, ClusterAction.RENAME, ClusterAction.REFRESH, ClusterAction.RESTORE) +
                when (storage().listApplications().none { it.clusterId == clusterId }) {
                    true -> listOf(ClusterAction.DELETE)
                    false -> emptyList()
                }
            ClusterState.UNKNOWN -> listOf(ClusterAction.RENAME, ClusterAction.REFRESH)
            else -> listOf(ClusterAction.REFRESH)
        }
    }

    /**
     * The application is marked ERROR through the application manager and then in storage; a
     * failure is logged and not rethrown, so applicationAction continues with the next id.
     */
    private fun applicationKill(applicationId: String) {
        try {
            container.applicationManager().updateApplicationState(
                storage().findApplication(applicationId),
                ApplicationState.ERROR
            )
            storage().updateApplicationState(applicationId, ApplicationState.ERROR)
        } catch (e: Exception) {
            log().error("applicationKill failed for application $applicationId", e)
        }
    }

    /**
     * Resolves a cluster id to its backend through the stored backend name; an unknown cluster is
     * logged and gives null, which callers treat as a no-op or an empty default, while other
     * exceptions propagate.
     */
    internal fun backend(clusterId: String) = try {
        backendFactory().backend(storage().findCluster(clusterId).backendName)
    } catch (e: EntityNotFoundException) {
        log().error(e.message)
        null
    }

}
