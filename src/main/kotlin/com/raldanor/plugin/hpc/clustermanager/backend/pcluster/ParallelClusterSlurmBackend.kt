/*
 * Adapts the generic scheduler backend contract to ParallelCluster clusters that run Slurm.
 * Cluster lifecycle, listing, templates and remote file work go to one shared
 * ParallelClusterBackend. Host, queue, job and submission calls go to a SlurmOverSsmBackend, which
 * is rebuilt on each call from the cluster's stored SSM connection parameters. Many of these calls
 * first load ClusterData from Storage and check ParallelClusterState; when the cluster cannot
 * execute commands they return an unavailable host or an empty list. Most public methods share one
 * timing pattern: note the start time, and on an exception log a MONITORING debug line with
 * elapsed milliseconds, exception class and message, then rethrow. Refreshing jobs checks SSM
 * async tasks before asking Slurm for job updates.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.slurm.SlurmCommands
import com.raldanor.plugin.hpc.clustermanager.backend.slurm.SlurmOverSsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_SLURM_BIN_PATH
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.tryAndLog

/**
 * Keeps no mutable state of its own: each instance owns one ParallelClusterBackend and builds
 * Slurm and SSM helpers on demand, so cluster details come from Storage on each request.
 */
class ParallelClusterSlurmBackend(private val container: PluginContainer) :
    ParallelClusterSchedulerBackend {

    /**
     * Created once per instance and shared by every lifecycle, listing, template and spooler call.
     * parallelClusterBackend() returns this same object, so both spellings used below reach one
     * instance.
     */
    private val parallelClusterBackend: ParallelClusterBackend = DefaultParallelClusterBackend(container)
    /**
     * Source of ClusterData and job records. findCluster is called again on many requests, so a
     * record saved elsewhere is seen on the next call.
     */
    private val storage: Storage = container.storage()
    private val log = container.log()

    /**
     * Asks Slurm for host details only when the ParallelClusterState allows commands. Otherwise it
     * returns a placeholder host whose third argument is the stored state's name in upper case, so
     * a name such as abc becomes ABC. Exceptions here get no MONITORING line.
     */
    override fun hostInfo(hostName: String, clusterId: String): HostData {
        // The command check uses ParallelClusterState derived from this record, while the
        // placeholder text uses the record's own state field.
        val cluster = storage.findCluster(clusterId)
        return if (parallelClusterState(cluster).canExecuteCommands()) {
            slurmBackend(clusterId).hostInfo(hostName, clusterId)
        } else {
            HostData.createUnavailableHost(
                hostName,
                clusterId,
                cluster.state.name.uppercase()
            )
        }
    }

    /**
     * Wraps the incoming data as a ParallelCluster, lets the shared backend create it, and
     * converts the result back to ClusterData. A failure logs one MONITORING line and rethrows; a
     * successful create logs nothing.
     */
    override fun createCluster(cluster: ClusterData): ClusterData {
        val description = "createCluster"
        // Elapsed time is measured from here, so a failure raised 250 ms after this point logs
        // "executed in 250 msec".
        val start = System.currentTimeMillis()
        try {
            val newCluster = parallelClusterBackend.createCluster(ParallelCluster(cluster))
            return newCluster.clusterData()
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            // The same exception object reaches the caller; the debug line is only an added trace.
            throw ex
        }
    }

    /**
     * Same wrap, delegate and unwrap shape as createCluster. The returned ClusterData is built
     * from the ParallelCluster the backend returns, not from the input.
     */
    override fun updateCluster(cluster: ClusterData): ClusterData {
        val description = "updateCluster"
        val start = System.currentTimeMillis()
        try {
            val updatedCluster = parallelClusterBackend.updateCluster(ParallelCluster(cluster))
            return updatedCluster.clusterData()
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Returns ClusterData built from the ParallelCluster the backend hands back after deletion,
     * not from the argument.
     */
    override fun deleteCluster(
        cluster: ClusterData
    ): ClusterData {
        val description = "deleteCluster"
        val start = System.currentTimeMillis()
        try {
            return parallelClusterBackend.deleteCluster(ParallelCluster(cluster)).clusterData()
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )

            throw ex
        }
    }

    /**
     * Delegates the stop to the shared backend and returns its result as ClusterData; only
     * failures are logged.
     */
    override fun stopCluster(
        cluster: ClusterData
    ): ClusterData {
        val description = "stopCluster"
        val start = System.currentTimeMillis()
        try {
            return parallelClusterBackend.stopCluster(ParallelCluster(cluster)).clusterData()
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Mirror of stopCluster for starting. The outcome is whatever ParallelCluster the backend
     * returns.
     */
    override fun startCluster(
        cluster: ClusterData
    ): ClusterData {
        val description = "startCluster"
        val start = System.currentTimeMillis()
        try {
            return parallelClusterBackend.startCluster(ParallelCluster(cluster)).clusterData()
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Passes profile, region and role straight to the backend and keeps its map keys unchanged.
     * Each value is translated to the common ClusterState with commonState(), and an empty backend
     * map gives an empty result.
     */
    override fun clusterList(
        profileName: String,
        region: String,
        roleArn: String
    ): Map<String, ClusterState> {
        val description = "clusterList"
        val start = System.currentTimeMillis()
        try {

            return parallelClusterBackend
                .clusterList(profileName, region, roleArn)
                .mapValues { it.value.commonState() }
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Unlike the lifecycle calls above, this one also logs a SUCCESS line with elapsed time when
     * the backend call returns normally.
     */
    override fun prepareApplication(
        application: ApplicationData
    ) {
        val description = "prepareApplication"
        val start = System.currentTimeMillis()
        try {
            parallelClusterBackend.prepareApplication(application)
            log.debug(
                "MONITORING: " +
                    description +
                    " executed in " +
                    (System.currentTimeMillis() - start) +
                    " msec with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Converts every ClusterData to a ParallelCluster and hands the whole list to
     * ParallelClusterState.refresh in a single call. There is no timing log and no per-cluster
     * error handling here.
     */
    override fun refreshClusters(clusters: List<ClusterData>) {
        refreshPClusters(clusters.map(::parallelCluster))
    }

    /**
     * Order matters: SSM async tasks for the cluster are checked first, then Slurm refreshes its
     * jobs. The record is read from Storage here and again inside slurmBackend(clusterId). No
     * state check guards the Slurm refresh in this method; only checkSSMTasks tests the state.
     */
    override suspend fun refreshJobs(clusterId: String) {
        val cluster = parallelCluster(clusterId)
        checkSSMTasks(cluster)
        slurmBackend(clusterId).refreshJobs(clusterId)
    }

    /**
     * Skips the check when the ParallelCluster's own state cannot execute commands, and still logs
     * SUCCESS in that case. A failing check() is handed to tryAndLog with a message naming the
     * cluster id. The outer catch logs and rethrows only what escapes that wrapper.
     */
    private suspend fun checkSSMTasks(cluster: ParallelCluster) {
        val description = "checkSsmAsyncTasks"
        val start = System.currentTimeMillis()
        try {
            if (cluster.state.canExecuteCommands()) {
                container.log().tryAndLog(message = "SSM async tasks check failed for cluster ${cluster.id}") {
                    ssmAsyncTasks(cluster).check()
                }
            }
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Passes the container and the shared backend along with the clusters, so the state refresh
     * uses the same ParallelClusterBackend instance as every other call here.
     */
    private fun refreshPClusters(clusters: List<ParallelCluster>) {
        ParallelClusterState.refresh(
            container,
            parallelClusterBackend(),
            clusters
        )
    }

    /**
     * Builds the cluster locally from the given data and the input map. It makes no backend or
     * remote call and writes no monitoring log.
     */
    override fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData {
        return ParallelCluster(cluster, input).clusterData()
    }

    /**
     * The template must be a ParallelClusterTemplate. Any other ClusterTemplate fails the cast
     * with ClassCastException, which is logged as FAILURE and rethrown like a backend error. The
     * input map is wrapped as ParallelClusterCreationParameters before the backend sees it.
     */
    override
    fun clusterFromTemplate(clusterTemplate: ClusterTemplate, input: Map<String, String>):
        ClusterData {
        val description = "clusterFromTemplate"
        val start = System.currentTimeMillis()
        try {
            return parallelClusterBackend.clusterFromTemplate(
                clusterTemplate as ParallelClusterTemplate,
                ParallelClusterCreationParameters(input)
            ).clusterData()
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Returns null when the backend's clusterInfo yields null. Otherwise it replaces the queues
     * field with queue names from listQueues, and that list is empty when the cluster cannot
     * execute commands, whatever clusterInfo reported.
     */
    override fun clusterData(cluster: ClusterData): ClusterData? {
        val description = "clusterData"
        val start = System.currentTimeMillis()
        try {
            return parallelClusterBackend().clusterInfo(parallelCluster(cluster))?.clusterData()?.let {
                // listQueues looks the cluster up again by id in Storage, so these queue names
                // come from the stored record's Slurm connection, not from the clusterInfo result.
                it.copy(queues = listQueues(cluster.id).map { it.name })
            }
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Delegates straight to the backend with path and sort key unchanged; the returned list is
     * neither filtered nor re-sorted here.
     */
    override fun browseRspooler(
        application: ApplicationData,
        path: String,
        sortBy: String
    ): List<SpoolerFileInfo> {
        val description = "browseRspooler"
        val start = System.currentTimeMillis()
        try {
            return parallelClusterBackend.browseRspooler(application, path, sortBy)
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * fileNames is a single String passed to the backend unchanged, together with the remote path
     * and local spooler target.
     */
    override fun copyToLocalSpooler(
        application: ApplicationData,
        fileNames: String,
        path: String,
        localSpooler: String
    ) {
        val description = "copyToLocalSpooler"
        val start = System.currentTimeMillis()
        try {
            parallelClusterBackend.copyToLocalSpooler(application, fileNames, path, localSpooler)
            log.debug(
                "MONITORING: " +
                    description +
                    " executed in " +
                    (System.currentTimeMillis() - start) +
                    " msec with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Removal of remote application data is left entirely to the shared backend. Both outcomes are
     * logged with elapsed time.
     */
    override fun deleteRemoteData(application: ApplicationData) {
        val description = "deleteRemoteData"
        val start = System.currentTimeMillis()
        try {
            parallelClusterBackend.deleteRemoteData(application)
            log.debug(
                "MONITORING: " +
                    description +
                    " executed in " +
                    (System.currentTimeMillis() - start) +
                    " msec with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Submission goes through Slurm over SSM for the application's cluster rather than through the
     * ParallelCluster backend. No cluster state check is made first.
     */
    override fun submit(application: ApplicationData) {
        val description = "submit"
        val start = System.currentTimeMillis()
        try {
            slurmBackend(application.clusterId).submit(application)
            log.debug(
                "MONITORING: " +
                    description +
                    " executed in " +
                    (System.currentTimeMillis() - start) +
                    " msec with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Handled by the ParallelCluster backend's prepareSubmit, not by Slurm. Success and failure
     * are both timed and logged.
     */
    override fun prepareRemoteForSubmit(application: ApplicationData) {
        val description = "prepareRemoteForSubmit"
        val start = System.currentTimeMillis()
        try {
            parallelClusterBackend().prepareSubmit(application)
            log.debug(
                "MONITORING: " +
                    description +
                    " executed in " +
                    (System.currentTimeMillis() - start) +
                    " msec with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Delegates the copy of local data to the shared backend. Failures are rethrown after logging.
     */
    override fun copyDataFromLocal(
        application: ApplicationData
    ) {
        val description = "copyDataFromLocal"
        val start = System.currentTimeMillis()
        try {
            parallelClusterBackend().copyDataFromLocal(application)
            log.debug(
                "MONITORING: " +
                    description +
                    " executed in " +
                    (System.currentTimeMillis() - start) +
                    " msec with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Only builds the Slurm submit command text and runs nothing. Job name and paths come from
     * RemoteApplication, and the Slurm bin path is read from the environment on each call.
     * job.host is passed as the Slurm partition, while job.queue goes to the queue argument.
     */
    override fun getSubmitCommand(application: ApplicationData): String {
        val remote = RemoteApplication(container, application)
        return SlurmCommands.submitJob(
            jobName = remote.jobName(),
            environmentScriptPath = remote.remoteEnvironmentScriptPath(),
            slurmBinPath = slurmBinPath(),
            spoolerPath = remote.remoteSpoolerPath(),
            queue = application.job.queue,
            project = application.job.project,
            partition = application.job.host,
            submitOpts = application.job.submitopts,
            stdout = application.job.stdout,
            stderr = application.job.stderr
        )
    }

    /**
     * Verification is done by the Slurm backend for the application's cluster; there is no state
     * check here.
     */
    override fun checkSubmission(application: ApplicationData) {
        val description = "checkSubmission"
        val start = System.currentTimeMillis()
        try {
            slurmBackend(application.clusterId).checkSubmission(application)
            log.debug(
                "MONITORING: " +
                    description +
                    " executed in " +
                    (System.currentTimeMillis() - start) +
                    " msec with outcome SUCCESS"
            )
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Returns an empty list without contacting the cluster when its state forbids commands, and
     * that case still logs SUCCESS.
     */
    override fun listHosts(clusterId: String): List<HostData> {
        val description = "listHosts"
        val start = System.currentTimeMillis()
        try {
            val list =
                when {
                    parallelClusterState(clusterId).canExecuteCommands() ->
                        slurmBackend(clusterId).listHosts(clusterId)
                    else -> emptyList()
                }
            log.debug(
                "MONITORING: " +
                    description +
                    " executed in " +
                    (System.currentTimeMillis() - start) +
                    " msec with outcome SUCCESS"
            )
            return list
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Chooses actions from the stored job's efStatus by exact, case-sensitive string match.
     * Running gives kill, history, output and details; Suspended swaps output for release; Pending
     * swaps it for hold. Any other value, including a lower-case running, yields VIEW_DETAILS
     * only. It makes no cluster call and writes no monitoring log.
     */
    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> {
        val job = storage.findJob(clusterId, jobId)
        return when (job.status.efStatus) {
            "Running" ->
                listOf(
                    JobAction.KILL,
                    JobAction.HISTORY,
                    JobAction.OUTPUT,
                    JobAction.VIEW_DETAILS,
                )

            "Suspended" ->
                listOf(
                    JobAction.KILL,
                    JobAction.RELEASE,
                    JobAction.HISTORY,
                    JobAction.VIEW_DETAILS
                )

            "Pending" ->
                listOf(
                    JobAction.KILL,
                    JobAction.HOLD,
                    JobAction.HISTORY,
                    JobAction.VIEW_DETAILS
                )

            else -> listOf(JobAction.VIEW_DETAILS)
        }
    }

    /**
     * Reads the cluster record and asks Slurm for queues only when its state can execute commands.
     * Otherwise it returns an empty list, which clusterData passes on as no queue names.
     */
    override fun listQueues(clusterId: String): List<QueueData> {
        val description = "listQueues"
        val start = System.currentTimeMillis()
        try {
            val cluster = storage.findCluster(clusterId)
            if (parallelClusterState(cluster).canExecuteCommands())
                return slurmBackend(clusterId).listQueues(clusterId)
            else
                return emptyList()
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * No state check here: the Slurm backend is built and queried whatever the cluster state, and
     * a null result passes through unchanged.
     */
    override fun jobInfo(clusterId: String, jobId: String): SubmittedJobData? {
        val description = "jobInfo"
        val start = System.currentTimeMillis()
        try {
            return slurmBackend(clusterId).jobInfo(jobId)
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Returns the Slurm backend's reply text, or an empty string when tryAndLog yields null. When
     * the state forbids commands, the return inside the lambda returns from jobAction itself. The
     * explanatory message then goes straight to the caller, and neither orEmpty nor the SUCCESS
     * log runs.
     */
    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String {
        val description = "jobAction"
        val start = System.currentTimeMillis()
        try {
            // The message names the action and cluster, so KILL on cluster c1 gives "job action
            // KILL failed on cluster c1".
            return log.tryAndLog("job action ${action.name} failed on cluster $clusterId") {
                if (!parallelClusterState(storage.findCluster(clusterId)).canExecuteCommands())
                    return "Command ${action.name} can not be executed on cluster $clusterId"
                slurmBackend(clusterId).jobAction(jobIds, action)
            }.orEmpty().also {
                log.debug(
                    "MONITORING: " +
                        description +
                        " executed in " +
                        (System.currentTimeMillis() - start) +
                        " msec with outcome SUCCESS"
                )
            }
        } catch (ex: Exception) {
            log.debug(
                "MONITORING: " + description + " executed in " +
                    (System.currentTimeMillis() - start) + " msec with outcome FAILURE" +
                    ", exception " +
                    ex::class +
                    " and error message " +
                    ex.message
            )
            throw ex
        }
    }

    /**
     * Each call builds a fresh SlurmOverSsmBackend from the currently stored record; nothing is
     * cached between calls.
     */
    private fun slurmBackend(clusterId: String): SlurmOverSsmBackend =
        slurmBackend(storage.findCluster(clusterId))

    /**
     * The cast requires ParallelCluster to report SSM connection parameters; any other parameter
     * type throws ClassCastException.
     */
    private fun slurmBackend(clusterData: ClusterData): SlurmOverSsmBackend =
        slurmBackend(ParallelCluster(clusterData).connectionParams() as SsmConnectionParams)

    private fun slurmBackend(options: SsmConnectionParams): SlurmOverSsmBackend =
        SlurmOverSsmBackend(container, options)

    /**
     * Pairs the cluster id with a new SsmBackend over the same kind of SSM parameters the Slurm
     * path uses, with the same cast requirement.
     */
    private fun ssmAsyncTasks(cluster: ParallelCluster): SsmAsyncTasks =
        SsmAsyncTasks(
            container,
            cluster.id,
            SsmBackend(container, cluster.connectionParams() as SsmConnectionParams)
        )

    private fun parallelCluster(cluster: ClusterData): ParallelCluster {
        return ParallelCluster(cluster)
    }

    private fun parallelCluster(clusterId: String): ParallelCluster {
        return ParallelCluster(storage.findCluster(clusterId))
    }

    /**
     * Exposes the single shared instance rather than creating a new one.
     */
    override fun parallelClusterBackend(): ParallelClusterBackend {
        return parallelClusterBackend
    }

    /**
     * Read from the container environment on every call, so a changed setting applies to the next
     * submit command built.
     */
    private fun slurmBinPath(): String {
        return HPCC_SLURM_BIN_PATH.value(container.environment())
    }

    /**
     * Derives the state from ClusterData on each call; the id overload below adds a Storage lookup
     * first.
     */
    private fun parallelClusterState(cluster: ClusterData) = ParallelClusterState.from(cluster)

    private fun parallelClusterState(clusterId: String) = parallelClusterState(storage.findCluster(clusterId))
}
