/*
 * Runs Slurm operations on a cluster's head node over SSM. Job submission and job refresh are
 * asynchronous: their outcomes are read back from stored SSM command logs. submit launches the
 * submit script, and checkSubmission later reads the SUBMIT log and either registers the job id or
 * marks the application ERROR. refreshJobs handles the previous REFRESH_JOBS result before
 * launching the next one, so it is meant to be called repeatedly. The other queries and job
 * controls run synchronously and build a new SsmBackend on each access.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.RemoteApplication
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.CommandFailureException
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcIntConfigOptions.HPCC_SSM_OUTPUT_MAX_LENGTH
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_SLURM_BIN_PATH
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.tryAndLog

import org.apache.avalon.framework.logger.Logger

class SlurmOverSsmBackend(
    private val container: PluginContainer,
    private val connectionParams: SsmConnectionParams
) : SlurmBackend {

    private val log: Logger = container.log()

    /**
     * Builds a command that runs the script as the given user through a login shell. Both
     * arguments are single-quoted so that spaces or shell metacharacters in them stay literal.
     */
    private fun runAsUser(user: String, scriptPath: String): String {
        return "sudo su - ${shellQuote(user)} ${shellQuote(scriptPath)} "
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as close-quote, escaped
     * quote, reopen. For example, O'Neil becomes 'O'\''Neil'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"


    override fun submit(application: ApplicationData) {
        val remoteApplication = remoteApplication(application)
        // The command is launched only when updateApplicationState returns true for the move from
        // WAITING_FOR_SUBMISSION to SUBMITTING. This keeps a second call from launching another
        // submission once the state has moved on.
        if (container
                .applicationManager()
                .updateApplicationState(
                    application,
                    ApplicationState.SUBMITTING,
                    from = listOf(ApplicationState.WAITING_FOR_SUBMISSION)
                )
        ) {
            // The lambda passed before the block is the failure handler for tryAndLog. It sets the
            // application to ERROR.
            log.tryAndLog("Submission failed for application ${application.id}", {
                container
                    .applicationManager()
                    .updateApplicationState(
                        application,
                        ApplicationState.ERROR
                    )
            }) {
                // This only starts the command and does not wait for it. checkSubmission reads its
                // result under the same entity, id and "SUBMIT" operation keys.
                ssmAsyncTasks(application.clusterId).launch(
                    entity = Entity.APPLICATION,
                    entityId = application.id,
                    operation = "SUBMIT",
                    remoteApplication.remoteSubmitJobScriptPath().let { runAsUser(application.remoteUser, it) }
                )
            }
            // This is logged after tryAndLog returns, so it also appears when the launch failed
            // and the handler ran.
            log.debug("[SSM] Submit command sent for application ${application.id}")
        }
    }

    /**
     * A RUNNING outcome, or any outcome other than SUCCESS or ERROR, changes nothing, so the same
     * check can run again later.
     */
    override fun checkSubmission(application: ApplicationData) {
        val command = container
            .storage()
            .loadSsmCommandLog(
                entity = Entity.APPLICATION,
                entityId = application.id,
                operation = "SUBMIT"
            )
        if (command != null) {
            when (command.outcome) {
                SsmCommandData.SsmOutcome.SUCCESS -> {
                    // The job id is parsed from the stored command output. A successful log with a
                    // null message throws here instead.
                    jobId(log, requireNotNull(command.message) {
                        "no message stored for successful SSM command ${command.commandId}"
                    }).also {
                        log.debug("Job id $it submitted for application ${application.id}")
                        // If the application manager refuses the registration, the job that was
                        // just submitted is killed so it does not keep running untracked.
                        if (!container.applicationManager().registerJobSubmission(application, it)) {
                            jobKill(listOf(it))
                        }
                    }
                }
                SsmCommandData.SsmOutcome.ERROR -> {
                    log.error("Application submission failed for application ${application.id} with error ${command.message}")
                    container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
                }
                else -> {}
            }
        } else {
            // A missing SUBMIT log is treated the same as a failed submission.
            log.error("SUBMIT command log not found for application ${application.id}")
            container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
        }
    }

    /**
     * Each call handles at most one stored result and then launches the next retrieval. While a
     * command is RUNNING the method returns early, so a new retrieval is not launched on top of
     * it.
     */
    override suspend fun refreshJobs(clusterId: String) {
        val operation = "REFRESH_JOBS"
        val cluster = parallelCluster(clusterId)
        val command = container.storage().loadSsmCommandLog(Entity.CLUSTER, clusterId, operation)
        if (command != null) {
            log.debug("refreshJobs: found command ${command.commandId} with outcome ${command.outcome}")
            when (command.outcome) {
                SsmCommandData.SsmOutcome.SUCCESS -> {
                    // Parse or update failures are logged and swallowed. The log is then still
                    // deleted and a new retrieval is launched.
                    container.log().tryAndLog("refreshJobs failed for cluster $clusterId", { null }) {
                        val jobs =
                            jobInfoParser().parseMultiple(command.message!!)
                        jobStateUpdater().process(clusterId, jobs)
                    }
                    // Deleting the handled log keeps the next call from processing the same output
                    // twice.
                    deleteSsmCommandLog(command)
                }
                SsmCommandData.SsmOutcome.ERROR -> {
                    log.error("Job info retrieval for cluster $clusterId failed: ${command.message}")
                    deleteSsmCommandLog(command)
                }
                SsmCommandData.SsmOutcome.RUNNING -> {
                    return
                }
            }
        }
        // Once a previous result has been handled (or none exists), start a new job info retrieval
        log.debug("refreshJobs: launching SSM command")
        // The bucket and role ARNs from the cluster options are passed as the S3 fallback. They
        // are given along with the configured maximum SSM output length.
        ssmAsyncTasks(clusterId).launchWithS3Fallback(
            entity = Entity.CLUSTER,
            entityId = clusterId,
            operation = operation,
            command = slurmCommands().jobInfo(slurmBinPath = slurmBinPath),
            s3BucketArn = cluster.options.bucketArn,
            s3RoleArn = cluster.options.s3RoleArn,
            ssmMaxOutputLength()
        )
    }

    private fun deleteSsmCommandLog(command: SsmCommandData) {
        container.storage().deleteSsmCommandLog(
            entity = command.entity,
            entityId = command.entityId,
            operation = command.operation
        )
    }

    /**
     * When the command fails, its captured output is parsed anyway. The return value is then
     * whatever JobInfoParser yields for that text, which may be null.
     */
    override fun jobInfo(jobId: String): SubmittedJobData? {
        val result = try {
            ssmBackend.runCommand(SlurmCommands.jobInfo(jobId, slurmBinPath))
        } catch (cff: CommandFailureException) {
            cff.output
        }
        return JobInfoParser(log).parse(result)
    }

    override fun hostInfo(hostName: String, clusterId: String): HostData {
        val result = ssmBackend.runCommand(
            SlurmCommands.hostInfo(hostName, slurmBinPath)
        )
        // first() throws NoSuchElementException if the parser returns no hosts for the output.
        return HostsInfoParser(log).parse(result, clusterId).first()
    }

    override fun listHosts(clusterId: String): List<HostData> {
        val result = ssmBackend.runCommand(SlurmCommands.hostsStates(slurmBinPath))
        return HostsInfoParser(log).parse(result, clusterId)
    }

    override fun listQueues(clusterId: String): List<QueueData> {
        // The queue and job state commands run in one call, and QueuesInfoParser parses their
        // combined output.
        val result = ssmBackend.runCommand(
            SlurmCommands.queuesState(slurmBinPath),
            SlurmCommands.jobsStates(slurmBinPath)
        )
        return QueuesInfoParser(log).parse(result, clusterId)
    }

    /**
     * Returns the command output even when the command fails, through handleCommand.
     */
    override fun jobHistory(jobId: String) = handleCommand(SlurmCommands.jobHistory(jobId, slurmBinPath))

    override fun jobHold(jobIds: List<String>) {
        handleCommand(SlurmCommands.jobHold(jobIds, slurmBinPath)).also {
            log.info("Holding jobs $jobIds returned result [$it]")
        }
    }

    override fun jobKill(jobIds: List<String>) {
        // The logged result may be failure output, because handleCommand does not throw on
        // CommandFailureException.
        handleCommand(SlurmCommands.jobKill(jobIds, slurmBinPath)).also {
            log.info("Killing jobs $jobIds returned result [$it]")
        }
    }

    override fun jobOutput(jobId: String) = handleCommand(SlurmCommands.jobOutput(jobId, slurmBinPath))

    override fun jobRelease(jobIds: List<String>) {
        handleCommand(SlurmCommands.jobRelease(jobIds, slurmBinPath)).also {
            log.info("Releasing jobs $jobIds returned result [$it]")
        }
    }

    /**
     * The getter builds a new SsmBackend on every access, so no connection state is kept between
     * calls.
     */
    private val ssmBackend: SsmBackend
        get() = SsmBackend(container, connectionParams)

    /**
     * The path is read from the environment on each access, so changes to HPCC_SLURM_BIN_PATH
     * apply on the next command.
     */
    private val slurmBinPath: String
        get() = HPCC_SLURM_BIN_PATH.value(container.environment())

    /**
     * Failure output is returned in the same way as success output, so callers cannot tell the two
     * apart from the returned string alone.
     */
    private fun handleCommand(commandToRun: String) =
        try {
            ssmBackend.runCommand(commandToRun)
        } catch (cff: CommandFailureException) {
            cff.output
        }

    /**
     * Each call builds new async tasks bound to the given cluster and to a new SsmBackend.
     */
    private fun ssmAsyncTasks(clusterId: String) =
        SsmAsyncTasks(container, clusterId, ssmBackend)

    private fun slurmCommands() = SlurmCommands

    private fun jobInfoParser() = JobInfoParser(log)

    private fun jobStateUpdater() = JobStateUpdater(container)

    /**
     * Loads the cluster record from storage on every call, and refreshJobs uses it for its S3
     * options.
     */
    private fun parallelCluster(clusterId: String) = ParallelCluster(container.storage().findCluster(clusterId))

    private fun ssmMaxOutputLength(): Int = HPCC_SSM_OUTPUT_MAX_LENGTH.value(container.environment())

    private fun remoteApplication(application: ApplicationData) = RemoteApplication(container, application)

}
