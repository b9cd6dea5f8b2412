/*
 * Declares what the portal needs from a Slurm scheduler. jobAction is the one shared
 * implementation: it routes a generic JobAction to the job-level methods the implementer supplies.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SubmittedJobData

/**
 * The Slurm scheduler of one cluster.
 */
interface SlurmBackend {
    fun submit(application: ApplicationData)
    fun checkSubmission(application: ApplicationData)
    suspend fun refreshJobs(clusterId: String)
    fun jobInfo(jobId: String): SubmittedJobData?
    fun hostInfo(hostName: String, clusterId: String): HostData
    fun listHosts(clusterId: String): List<HostData>
    fun listQueues(clusterId: String): List<QueueData>
    fun jobHistory(jobId: String): String
    fun jobHold(jobIds: List<String>)
    fun jobKill(jobIds: List<String>)
    fun jobOutput(jobId: String): String
    fun jobRelease(jobIds: List<String>)

    /**
     * HISTORY and OUTPUT return the text of the first job; RELEASE, KILL and HOLD apply to every
     * job and return an empty string, as do the other actions.
     */
    fun jobAction(jobIds: List<String>, action: JobAction): String =
        when (action) {
            // first throws NoSuchElementException on an empty list, while the bulk actions receive
            // an empty list unchanged.
            JobAction.HISTORY -> jobHistory(jobIds.first())
            JobAction.OUTPUT -> jobOutput(jobIds.first())
            // The bulk action runs for its side effect before the empty string is returned.
            JobAction.RELEASE -> "".also { jobRelease(jobIds) }
            JobAction.KILL -> "".also { jobKill(jobIds) }
            JobAction.HOLD -> "".also { jobHold(jobIds) }
            else -> ""
        }
}
