/*
 * Reconciles stored job records for one cluster with a batch of jobs reported by the scheduler.
 * process first expires stored jobs that are still non-final, absent from the batch and stale past
 * the refresh TTL, then writes each reported job against its submitted application. Applications
 * are matched when their jobId equals a job's baseJobId, and a failure for one application is
 * logged without stopping the rest.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcDurationConfigOptions.HPCC_REFRESH_JOB_TTL
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.pmap
import java.time.Duration

class JobStateUpdater(private val container: PluginContainer) {

    /**
     * Jobs whose efStatus is DONE or EXIT are skipped by expiry, so a job is expired at most once.
     */
    private val finalStates = listOf(
        JobInfoParser.Status.DONE.efStatus,
        JobInfoParser.Status.EXIT.efStatus
    )

    suspend fun process(clusterId: String,
                        jobs: List<SubmittedJobData>) {
        // Jobs missing from the scheduler output are closed once their refresh TTL has expired
        this.terminateExpiredJobsIfNotFound(clusterId, jobs.map { it.jobId })
        this.updateJobInfo(clusterId, jobs)
    }

    suspend fun updateJobInfo(clusterId: String,
                              jobs: List<SubmittedJobData>) {
        // Several jobs sharing one baseJobId are all written for the same application; jobs
        // matching no submitted application are ignored.
        val jobMap = jobs.groupBy { it.baseJobId }
        this.submittedApplications(clusterId).pmap {
            // Catching per application lets the other applications finish updating.
            try {
                jobMap[it.jobId()]?.also { submittedJobs ->                
                    this.updateJobsInfo(it, submittedJobs)
                }    
            } catch (e: Exception) {
                this.container.log().error("job info update failed for application ${it.id}", e)
            }
        }
    }

    private suspend fun terminateExpiredJobsIfNotFound(clusterId: String,
                                                       foundJobs: List<String>) {
        // Cutoff example: now 1,000,000 ms and TTL 300,000 ms give 700,000, so a job last updated
        // at 650,000 expires.
        val expirationTime = this.currentTime().millis() - this.refreshJobTtl(this.container).toMillis()
        val expiredJobList = this.container.storage()
            .listJobs { clusterIds = listOf(clusterId) }
            .filterNot { this.finalStates.contains(it.status.efStatus) }
            .filterNot { foundJobs.contains(it.jobId) }
            .filter { it.lastUpdatedTime < expirationTime }
        expiredJobList.pmap {
            this.container.log().debug("Refresh Job TTL expired for job ${it.jobId} on cluster ${it.clusterId}")
            // Setting efStatus to DONE puts the job in finalStates, so later runs skip it, while
            // the UNKNOWN label marks that no final state was seen.
            this.container.storage().updateJob(it.copy(status = JobStatus(
                label = JobInfoParser.Status.UNKNOWN.label,
                efStatus = JobInfoParser.Status.DONE.efStatus,
                state = JobInfoParser.Status.DONE.efStatus
            )))
        }
    }

    private suspend fun updateJobsInfo(application: ApplicationData,
                                       jobs: List<SubmittedJobData>) {
        jobs.pmap {
            this.container.log().debug("refreshJobs: application job id: ${application.jobId()}, job base id " +
                    "${it.baseJobId}, job id ${it.jobId}")
            this.container.storage().addOrUpdateJob(jobInfo(application, it))
        }
    }

    private fun jobInfo(application: ApplicationData,
                        submission: SubmittedJobData) = JobInfo(application, submission)

    private fun currentTime() = CurrentTime

    private fun refreshJobTtl(container: PluginContainer): Duration = HPCC_REFRESH_JOB_TTL.value(container.environment())

    /**
     * Only SUBMITTED applications on this cluster receive job updates.
     */
    private fun submittedApplications(clusterId: String) = this.container.storage()
        .listApplications()
        .filter { it.clusterId == clusterId && it.state == ApplicationState.SUBMITTED }

}
