package com.raldanor.plugin.hpc.clustermanager.backend

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.FileType
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.HostUsage
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.remoteuser.LocalUserAsRemoteUserMapper
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Backend that returns fixed host, queue and file data and keeps cluster and job changes only in
 * the given storage.
 */
class MockHpcBackend(val storage: Storage) : HpcBackend {

    override fun hostInfo(hostName: String, clusterId: String): HostData {
        val hostStatus = HostStatus("busy", "busy", "busy", "ALLOCATED")
        val hostResources = arrayOf(HostResource("Features", "dcv"),
                HostResource("tmp", "999"),
                HostResource("mem", "2048", mapOf("max" to "4096")),
                HostResource("r1m","1.0"))
        return HostData(
            hostName,
            clusterId,
            1,
            hostStatus,
            listOf(*hostResources),
            1,
            HostUsage(1)
        )
    }

    override fun clusterFromTemplate(clusterTemplate: ClusterTemplate, input: Map<String, String>): ClusterData {
        // A new random id on every call, so repeated calls with the same template add distinct
        // clusters. Template and input do not affect the result. The caller stores the cluster,
        // and the next refresh creates it.
        val clusterId = UUID.randomUUID().toString()
        return ClusterData(clusterId,
                "Cluster $clusterId",
                ClusterState.WAITING_FOR_CREATION,
                "mock",
                "SLURM",
                emptyList(),
                AclData(AclData.AclPriority.ALLOW, listOf("allow-to[applications:admin]", "admin-only")),
                 LocalUserAsRemoteUserMapper())
    }

    /**
     * An imported cluster already runs, so it is READY.
     */
    override fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData {
        return cluster.copy(state = ClusterState.READY)
    }

    override fun createCluster(cluster: ClusterData): ClusterData {
        storage.updateCluster(cluster.id, ClusterState.CREATING)
        val newCluster = cluster.copy(state = ClusterState.CREATING)
        // Switch the cluster to READY after a one minute delay
        Timer("Creating Cluster ${cluster.id}", false).schedule(object : TimerTask() {
                override fun run() {
                    storage.updateCluster(cluster.id, ClusterState.READY)
                }
            }, 1 * 60 * 1000L)
        return newCluster
    }

    override fun updateCluster(cluster: ClusterData): ClusterData {
        return switchAfterDelay(cluster, ClusterState.UPDATING, ClusterState.READY, "Updating")
    }

    override fun deleteCluster(cluster: ClusterData): ClusterData {
        storage.updateCluster(cluster.id, ClusterState.DELETING)
        val newCluster = cluster.copy(state = ClusterState.DELETING)
        // Switch the cluster to DELETED after a one minute delay
        Timer("Deleting Cluster ${cluster.id}", false).schedule(object : TimerTask() {
            override fun run() {
                storage.updateCluster(cluster.id, ClusterState.DELETED)
            }
        }, 1 * 60 * 1000L)
        return newCluster
    }

    override fun stopCluster(cluster: ClusterData): ClusterData {
        return switchAfterDelay(cluster, ClusterState.STOPPING, ClusterState.STOPPED, "Stopping")
    }

    override fun startCluster(cluster: ClusterData): ClusterData {
        return switchAfterDelay(cluster, ClusterState.STARTING, ClusterState.READY, "Starting")
    }

    /**
     * Sets the cluster to state now, and to finalState after a one minute delay, as createCluster
     * and deleteCluster do.
     */
    private fun switchAfterDelay(cluster: ClusterData, state: ClusterState, finalState: ClusterState, operation: String): ClusterData {
        storage.updateCluster(cluster.id, state)
        Timer("$operation Cluster ${cluster.id}", false).schedule(object : TimerTask() {
            override fun run() {
                storage.updateCluster(cluster.id, finalState)
            }
        }, 1 * 60 * 1000L)
        return cluster.copy(state = state)
    }

    /**
     * The mock clusters are the stored ones, so every one of them is listed with its stored state.
     */
    override fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState> {
        return storage.listClusters().filter { it.backendName == "mock" }.associate { it.id to it.state }
    }

    /**
     * The mock needs no remote script, so the application is PENDING at once.
     */
    override fun prepareApplication(application: ApplicationData) {
        storage.updateApplicationState(application, ApplicationState.PENDING, listOf(ApplicationState.PREPARING))
    }

    /**
     * A cluster waiting for an operation gets it, as the ParallelCluster refresh does; the
     * operations store the new state themselves.
     */
    override fun refreshClusters(clusters: List<ClusterData>) {
        clusters.forEach {
            when (it.state) {
                ClusterState.WAITING_FOR_CREATION -> createCluster(it)
                ClusterState.WAITING_FOR_UPDATE -> updateCluster(it)
                ClusterState.WAITING_FOR_DELETION -> deleteCluster(it)
                ClusterState.WAITING_FOR_STOP -> stopCluster(it)
                ClusterState.WAITING_FOR_START -> startCluster(it)
                else -> {
                }
            }
        }
    }

    /**
     * The stored jobs are the mock's jobs, so each submitted one is found and marked as updated
     * now.
     */
    override suspend fun refreshJobs(clusterId: String) {
        storage.listJobs { clusterIds = listOf(clusterId) }
            .filter { it.jobData != null }
            .forEach { storage.updateJob(it.copy(lastUpdatedTime = CurrentTime.millis())) }
    }

    /**
     * The mock keeps no remote data, so after copying nothing the application waits for its
     * submission.
     */
    override fun prepareRemoteForSubmit(application: ApplicationData) {
        copyDataFromLocal(application)
        storage.updateApplicationState(application, ApplicationState.WAITING_FOR_SUBMISSION, listOf(ApplicationState.PREPARING_REMOTE))
    }

    override fun copyDataFromLocal(application: ApplicationData) {
        // Nothing to copy in mock: it keeps no remote data
    }

    override fun submit(application: ApplicationData) {
        // Each call gets a new random job id, so submitting the same application twice stores two
        // running jobs. The application is SUBMITTING until checkSubmission finds its job.
        storage.updateApplicationState(application, ApplicationState.SUBMITTING, listOf(ApplicationState.WAITING_FOR_SUBMISSION))
        val uuid = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val status = JobStatus("mockGridStatus", "Running", "RUN")
        val jobInfo = JobInfo(application,
                SubmittedJobData(uuid, null, "mock", "mock", "mock", "mock",
                now, null, 1634720791L, status, "mock", "mock", "mock", null, "mock", "mock", "mock"))
        storage.addOrUpdateJob(jobInfo)
    }

    /**
     * The mock runs no command: this only tells what would be submitted.
     */
    override fun getSubmitCommand(application: ApplicationData): String {
        return "mock submit ${application.job.command}"
    }

    /**
     * The same two hosts for any cluster. Only the cluster id is copied into them.
     */
    override fun listHosts(clusterId: String): List<HostData> {
        val hostStatus1 = HostStatus("busy", "busy", "busy", "ALLOCATED")
        val hostResources1 = arrayOf(HostResource("Features", "(null)"),
                HostResource("tmp", "123456789 MB"),
                HostResource("mem", "123456789", mapOf("max" to "123456789")),
                HostResource("r1m", "123456789"))
        val hostname1 = "host1"
        val host1 = HostData(
            hostname1,
            clusterId,
            1,
            hostStatus1,
            listOf(*hostResources1),
            1,
            HostUsage(1)
        )
        val hostStatus2 = HostStatus("busy", "busy", "busy", "ALLOCATED")
        val hostResources2 = arrayOf(HostResource("Features", "(null)"),
                HostResource("tmp", "123456789 MB"),
                HostResource("mem", "123456789", mapOf("max" to "123456789")),
                HostResource("r1m", "123456789"))
        val hostname2 = "host2"
        val host2 = HostData(
            hostname2,
            clusterId,
            1,
            hostStatus2,
            listOf(*hostResources2),
            1,
            HostUsage(1)
        )
        return listOf(host1, host2)
    }



    override fun jobInfo(clusterId: String, jobId: String): SubmittedJobData? {
        return null
    }

    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String {
        // HISTORY and OUTPUT look only at the first id and throw NoSuchElementException on an
        // empty list. RELEASE, KILL and HOLD update every listed job and return an empty string.
        return when (action) {
            JobAction.HISTORY-> jobHistory(jobIds.first())
            JobAction.OUTPUT-> jobOutput(jobIds.first())
            JobAction.RELEASE-> "".also{jobRelease(jobIds)}
            JobAction.KILL-> "".also{jobKill(jobIds)}
            JobAction.HOLD-> "".also{jobHold(jobIds)}
            else-> ""
        }
    }

    private fun jobHistory(jobId: String):String {
        // trimIndent strips the shared indentation, so the header lines start at column zero and
        // the job id becomes the only data row.
        return """
            JobID    JobName  Partition    Account  AllocCPUS      State ExitCode 
            ------------ ---------- ---------- ---------- ---------- ---------- -------- 
            $jobId
        """.trimIndent()
    }

    private fun jobHold(jobIds: List<String>) {
        updateJobStatus(jobIds, JobStatus("SUSPENDED", "Suspended", "PSUSP"))
    }

    private fun updateJobStatus(jobIds: List<String>, jobStatus: JobStatus) {
        // Ids with no stored job are skipped silently. Duplicate ids still update a job only once.
        storage.listJobs().filter { jobIds.contains(it.jobId) }.forEach {
            storage.updateJob(it.copy(status = jobStatus))
        }
    }

    /**
     * The job stored by submit is the submitted one: its id is recorded and the application is
     * SUBMITTED.
     */
    override fun checkSubmission(application: ApplicationData) {
        storage.listJobs { applicationIds = listOf(application.id) }.firstOrNull { it.jobData != null }?.let {
            storage.updateJobIdAndState(application, it.jobId, ApplicationState.SUBMITTED, listOf(ApplicationState.SUBMITTING))
        }
    }

    override fun clusterData(cluster: ClusterData): ClusterData {
        return cluster
    }

    override fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo> {
        // One entry whatever the path or sort order, stamped with the current time in UTC.
        return listOf(SpoolerFileInfo(FileType.FILE, LocalDateTime.now().atZone(ZoneId.of("UTC")), "1024", "fileName"))
    }

    /**
     * Each named file (one a line) is written into the local spooler with the size browseRspooler
     * shows.
     */
    override fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String) {
        fileNames.lines().filter { it.isNotBlank() }.forEach { File(localSpooler, it).writeBytes(ByteArray(1024)) }
    }

    override fun deleteRemoteData(application: ApplicationData) {
        // Nothing to delete in mock: it keeps no remote data
    }

    private fun jobKill(jobIds: List<String>) {
        updateJobStatus(jobIds, JobStatus("CANCELLED", "Exit", "EXIT"))
    }

    private fun jobOutput(jobId: String): String {
        return "Mock output for job $jobId"
    }

    private fun jobRelease(jobIds: List<String>) {
        updateJobStatus(jobIds, JobStatus("RUNNING", "Running", "RUN"))
    }

    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> {
        return when (jobInfo(clusterId, jobId)?.status?.efStatus) {
            "Suspended" -> listOf(JobAction.KILL, JobAction.RELEASE, JobAction.OUTPUT, JobAction.HISTORY)
            "Pending" -> listOf(JobAction.KILL, JobAction.HOLD, JobAction.HISTORY)
            "Running" -> listOf(JobAction.KILL, JobAction.OUTPUT, JobAction.HISTORY)
            else -> emptyList()
        }
    }

    /**
     * Two fixed queues for any cluster, one up and one down.
     */
    override fun listQueues(clusterId: String): List<QueueData> {
        return listOf(
            QueueData("normal", clusterId, "up", 6, 2, 2, 2),
            QueueData("special", clusterId, "down", 12, 3, 1, 5)
        )
    }
}
