/*
 * Turns an application into a displayable job row, either before the scheduler knows the job or
 * from what the scheduler reports. Both secondary constructors stamp lastUpdatedTime with the
 * current time when the row is built, not with a scheduler time. The application-only form has no
 * jobData, so detailed listings leave the scheduler fields out for it.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.CurrentTime

/**
 * A job of an application as stored; an application without a job yet is shown with job id
 * "app://" followed by the application id and no job data.
 */
data class JobInfo(
    val jobId: String,
    val applicationId: String,
    val clusterId: String,
    val status: JobStatus,
    val lastUpdatedTime: Long,
    val jobData: SubmittedJobData? = null
) {
    /**
     * The application's state is shown as a job status: ERROR as Exit, COMPLETED as Done, any
     * other state as Pending.
     */
    constructor(application: ApplicationData) : this(
        "app://${application.id}",
        application.id,
        application.clusterId,
        JobStatus(
            application.state.name,
            when (application.state) {
                ApplicationState.ERROR -> EfJobStatus.Exit.name
                ApplicationState.COMPLETED -> EfJobStatus.Done.name
                else -> EfJobStatus.Pending.name
            },
            application.state.name
        ),
        CurrentTime.millis()
    )

    /**
     * Takes the job id and status from the scheduler's data and keeps that data for
     * DetailedJobList.
     */
    constructor(application: ApplicationData, job: SubmittedJobData) :
        this(job.jobId, application.id, application.clusterId, job.status, CurrentTime.millis(), job)
}
