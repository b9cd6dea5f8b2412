package com.raldanor.plugin.hpc.common.model

/**
 * A job as the scheduler reports it; times are epoch milliseconds.
 */
data class SubmittedJobData(
    val jobId: String,
    val baseJobId: String?,
    val jobName: String,
    val owner: String,
    val queue: String,
    val project: String,
    val submitTime: Long,
    val startTime: Long?,
    val endTime: Long?,
    val status: JobStatus,
    val execHost: String,
    val workDir: String,
    val command: String,
    val exitCode: String?,
    val stdout: String,
    val stderr: String,
    val reason: String
)
