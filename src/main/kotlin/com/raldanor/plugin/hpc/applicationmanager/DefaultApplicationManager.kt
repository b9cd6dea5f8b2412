/*
 * Drives each HPC application from creation through validation, remote preparation, submission and
 * completion, keeping the shared spooler status in step. start records a new application in
 * PREPARING and refreshes it at once; the periodic refreshApplications and
 * refreshSubmittedApplications walk stored applications and push each one to its next step based
 * on its state and its cluster's readiness. Every state change goes through
 * updateApplicationAndSpoolerState, so the spooler's status is recomputed only after storage
 * accepts the change. Many transitions pass an expected "from" list, so concurrent refreshes
 * cannot move an application out of a state it has already left.
 */
package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.EF_TEMP_ROOT
import com.raldanor.plugin.hpc.common.Shell
import com.raldanor.plugin.hpc.common.measureTime
import com.raldanor.plugin.hpc.common.tryAndLog
import com.raldanor.plugin.hpc.common.api.ApplicationManager
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ApplicationState.COMPLETED
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTED
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTING
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.EfJobStatus
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SpoolerStatus
import com.raldanor.util.FileSystem
import org.apache.avalon.framework.logger.Logger
import java.util.Base64
import java.util.UUID

class DefaultApplicationManager(private val container: PluginContainer) : ApplicationManager {

    /**
     * These three are read from the container once, at construction; other methods call
     * container.storage() and container.log() again on each use.
     */
    val clusterManager: ClusterManager = container.clusterManager()

    val storage: Storage = container.storage()

    val log: Logger = container.log()

    override fun start(input: ApplicationInput): ApplicationData {
        return log.measureTime("DefaultApplicationManager.start") {

            // The hidden spooler files are written before the application is stored, so the id
            // must exist first and be embedded in the remote spooler URI.
            val applicationId = generateApplicationId()
            val cluster = clusterManager.findCluster(input.ruleId)

            saveHiddenSpoolerFiles(
                    applicationId = applicationId,
                    clusterId = cluster.id,
                    input = input
            )

            ApplicationData(
                    id = applicationId,
                    owner = input.owner,
                    spooler = SpoolerData(
                            uri = input.spooler.uri,
                            name = input.spooler.name,
                            path = input.spooler.path
                    ),
                    state = ApplicationState.PREPARING,
                    environment = input.environment,
                    job = input.job,
                    clusterId = cluster.id,
                    remoteUser = cluster.remoteUserMapper.mapToRemoteUser(input.owner)
            ).also { application ->
                storage.addApplication(application)
                // The new record is in PREPARING, so this refresh immediately asks the cluster's
                // backend to prepare it.
                refreshApplication(application)
            }
        }
    }

    override fun refreshApplications() {
        // Clusters are refreshed before applications so that the cluster READY check inside
        // refreshApplication sees current cluster state.
        log.measureTime("refreshClusters") { clusterManager.refreshClusters() }
        log.measureTime("refreshApplications") {
            storage.listApplications().forEach {
                log.measureTime("refreshApplication ${it.id}") {
                    // Each application is refreshed inside its own tryAndLog call, with a message
                    // naming that application's id.
                    container.log().tryAndLog("refreshApplication failed for application ${it.id}") {
                        refreshApplication(it)
                    }
                }
            }
        }
    }

    override fun runValidationScript(applicationId: String, scriptPath: String) {
        // An application deleted in the meantime is ignored silently rather than reported.
        val application = try {
            storage.findApplication(applicationId)
        } catch (ex: EntityNotFoundException) { return }

        log.tryAndLog("Validation for application " +
                "$applicationId failed, the application will be transitioned into ERROR state") {
            // Only VALIDATING runs the script; any other state yields a message string, which
            // reaches the final else branch below and moves the application to ERROR.
            when (application.state) {
                ApplicationState.VALIDATING -> {
                    val environmentScriptContent = shell().generateEnvScript(application.environment)
                    // The generated environment script is Base64-encoded, from its UTF-8 bytes, so
                    // it can travel as a single action parameter.
                    val environmentScriptContentBase64 = base64Encoder().encodeToString(environmentScriptContent.toByteArray())
                    container.serviceExecutor().executeAsUser(
                        application.owner,
                        "\${EF_ROOT}/plugins/hpc/lib/xml/hpc.actions.xml",
                        "//hpc.actions/run.bash.command",
                        mapOf(
                            "env_script_content" to environmentScriptContentBase64,
                            "command" to scriptPath))
                }
                else ->
                    "Validation script not executed because application state was ${application.state}"
            }
        }?.let {
            // The action's return value is matched exactly: "SUCCESS" advances, "FAILURE" errors,
            // anything else errors and logs the raw output.
            when(it) {
                "SUCCESS" -> {
                    log.debug("Script $scriptPath returned state SUCCESS for application $applicationId")
                    // Guarded by VALIDATING, so a stale validation result cannot move an
                    // application that already left that state.
                    if (updateApplicationState(application, ApplicationState.PREPARING_REMOTE, listOf(ApplicationState.VALIDATING)))
                        log.debug("Application $applicationId transitioned into PREPARING_REMOTE state")
                    else
                        log.debug("Application $applicationId could not transition into PREPARING_REMOTE state")
                }
                "FAILURE" -> {
                    updateApplicationState(application, ApplicationState.ERROR)
                    log.debug("Script $scriptPath returned state FAILURE, the application has transitioned into ERROR state")
                }
                else -> {
                    updateApplicationState(application, ApplicationState.ERROR)
                    log.error("Script $scriptPath returned a state not in SUCCESS/FAILURE, " +
                            "the application has transitioned into ERROR State. Script output: $it")
                }
            }
        } ?: run {
            // A null result from the guarded block also moves the application to ERROR.
            updateApplicationState(application, ApplicationState.ERROR)
        }
    }

    override fun deleteApplication(application: ApplicationData) {
        // The storage record goes first, then the temporary directory under the EF temp root is
        // removed.
        storage.deleteApplication(application.id)
        fileSystem().delete(application.tmpDir(efTempRoot()))
    }

    /**
     * The job id is stored and the state set to SUBMITTED only if the application is still
     * SUBMITTING; the Boolean result reports whether that happened.
     */
    override fun registerJobSubmission(application: ApplicationData, jobId: String) =
            updateApplicationAndSpoolerState(application) { storage ->
                storage.updateJobIdAndState(application, jobId, ApplicationState.SUBMITTED, listOf(SUBMITTING))
            }

    override fun updateApplicationState(application: ApplicationData, state: ApplicationState, from: List<ApplicationState>?) =
            updateApplicationAndSpoolerState(application) { storage ->
                storage.updateApplicationState(application, state, from)
            }


    override fun refreshSubmittedApplications() {
        val applications = storage
                .listApplications()
                .filter { it.state == SUBMITTED }

        applications.forEach { application ->
            val jobs = container.storage()
                    .listJobs { applicationIds = listOf(application.id) }
                    .takeIf { it.isNotEmpty() }

            jobs?.let {
                // The set of final status names is rebuilt from the EfJobStatus enum, and compared
                // by name with each job's stored efStatus string.
                val finalStates = EfJobStatus.values().filter { it.final }.map { it.name }
                val allTerminated = jobs.all { job -> finalStates.contains(job.status.efStatus) }

                // When some jobs are still running the update function returns true without
                // changing state, so only the spooler status is refreshed.
                updateApplicationAndSpoolerState(application) { storage ->
                    when {
                        allTerminated -> storage.updateApplicationState(application, COMPLETED, listOf(SUBMITTED))
                        else -> true
                    }
                }
            }
        }
    }

    private fun updateApplicationAndSpoolerState(
            application: ApplicationData,
            applicationUpdateFunction: (Storage) -> Boolean
    ) : Boolean {

        // This list and the job list are read before the update runs, so jobs reflect the
        // spooler's applications as they were beforehand.
        val sameSpoolerApplications = container.storage()
                .spoolerApplications(application.spooler.uri)

        val jobs = when {
            // Jobs are fetched only when the passed application was SUBMITTED; otherwise null is
            // handed on and the spooler status is computed without job statuses.
            sameSpoolerApplications.isNotEmpty() && application.state == SUBMITTED -> {
                val ids = sameSpoolerApplications.map { it.id }
                container.storage().listJobs { applicationIds = ids }
            }
            else -> null
        }

        val result = applicationUpdateFunction(container.storage())
        // A rejected update (for example a failed "from" guard) leaves the spooler status
        // untouched.
        if (result) {
            val status = spoolerStatus(application, jobs)
            container.spoolerManager().setSpoolerStatus(application.spooler.uri, status)
        }
        return result
    }

    private fun spoolerStatus(application: ApplicationData, jobs: List<JobInfo>?) =
            SpoolerStatus.from(
                    log = container.log(),
                    applicationStates = container.storage()
                            .spoolerApplications(application.spooler.uri)
                            .map { it.state },
                    jobStatuses = jobs?.map {
                        // Job status strings are mapped to EfJobStatus by exact enum name; unknown
                        // strings become EfJobStatus.Unknown instead of failing.
                        EfJobStatus.values().firstOrNull { efJob -> efJob.name == it.status.efStatus }
                                ?: EfJobStatus.Unknown
                    }
            )

    private fun generateApplicationId() = UUID.randomUUID().toString()

    /**
     * Runs two independent passes: first a PREPARING or TTL check, then, if the cluster is READY,
     * the step matching the application's state.
     */
    fun refreshApplication(application: ApplicationData) {
        val cluster = storage.findCluster(application.clusterId)
        // A null TTL means the state never expires.
        val ttl = application.state.ttl(container.environment())

        when {
            // PREPARING always goes to the backend named by the cluster, whatever the TTL.
            application.state == ApplicationState.PREPARING ->
                container.backendFactory().backend(cluster.backendName).prepareApplication(application)
            ttl == null -> {}
            else -> when {
                (currentTime().millis() - storage.getApplicationTransitionTimeTo(application.id, application.state))
                        > ttl.toMillis() ->
                    log.debug("${application.state} TTL expired for application ${application.id}").also {
                        // TTL expiry alone deletes nothing: the application is deleted only when
                        // its local spooler path is also gone. Example: a one-hour TTL, with the
                        // transition two hours ago and the spooler directory removed, triggers
                        // deletion.
                        when {
                            !fileSystem().exists(application.spooler.path) ->
                                log.debug("Spooler ${application.spooler.path} does not exist for " +
                                        "application ${application.id}: going to delete it").also {
                                    deleteApplication(application)
                                }
                        }
                    }
            }
        }
        when {
            // The dispatch below uses the state held by the passed object, read before any change
            // made in the first pass.
            cluster.state == ClusterState.READY ->
                when (application.state) {
                    ApplicationState.PENDING -> validate(application)
                    ApplicationState.PREPARING_REMOTE -> {
                        clusterManager.prepareRemoteForSubmit(application)
                    }
                    ApplicationState.WAITING_FOR_SUBMISSION -> {
                        clusterManager.submit(application)
                    }
                    ApplicationState.SUBMITTING -> {
                        clusterManager.checkSubmission(application)
                    }
                    else -> {
                    }
                }
        }
    }

    private fun validate(application: ApplicationData) {
        // With a script path set, validation is attempted only if the PENDING to VALIDATING
        // transition succeeds, so two refreshes cannot launch the script twice.
        application.environment["HPCC_VALIDATION_SCRIPT_PATH"]?.let {
            when {
                updateApplicationState(
                        application,
                        ApplicationState.VALIDATING,
                        listOf(ApplicationState.PENDING)
                ) -> {
                    log.debug("Launching asynchronous validation for ${application.id}")
                    // Validation runs asynchronously; the launched action reports back through
                    // runValidationScript with this application id and script path.
                    container.serviceExecutor().executeAsynchronously(
                        "\${EF_ROOT}/plugins/hpc/services/hpc.actions.xml",
                        "//hpc.actions/application.validate",
                        mapOf("application_id" to application.id, "script_path" to it))
                }
            }
        }
        when {
            // Without a script path, validation is skipped and the application goes straight from
            // PENDING to PREPARING_REMOTE.
            application.environment["HPCC_VALIDATION_SCRIPT_PATH"] == null ->
                updateApplicationState(application, ApplicationState.PREPARING_REMOTE, listOf(ApplicationState.PENDING))
        }
    }

    // Writes the remote spooler URI and the cluster id into hidden files of the local spooler
    private fun saveHiddenSpoolerFiles(input: ApplicationInput, applicationId: String, clusterId: String) {
        // The commands run as the application owner, so the files are written with that user's
        // permissions inside the owner's spooler directory.
        container.serviceExecutor().executeAsUser(
            input.owner,
            "\${EF_ROOT}/plugins/hpc/lib/xml/hpc.actions.xml",
            "//hpc.actions/run.bash.command",
            mapOf("command" to "" +
                    "echo ${shellQuote(rspoolerUri(applicationId))} > ${shellQuote(input.spooler.path + "/.rspooler")}; " +
                    "echo ${shellQuote(clusterId)} > ${shellQuote(input.spooler.path + "/.cluster")}"))
    }

    /**
     * Example: id abc gives "hpc:host:/path:abc:Remote".
     */
    private fun rspoolerUri(applicationId: String) = "hpc:host:/path:$applicationId:Remote"

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' so the shell
     * reads it literally; for example it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    /**
     * These helpers wrap clock, shell, encoder and file system access behind single call sites
     * used by the methods above.
     */
    private fun currentTime() = CurrentTime

    private fun shell() = Shell(container.log())

    private fun base64Encoder() = Base64.getEncoder()

    private fun fileSystem() = FileSystem

    private fun efTempRoot() = EF_TEMP_ROOT.value(container.environment())

}
