package com.raldanor.plugin.hpc.common.model

/**
 * The job options of a submission form.
 */
data class JobInputData(
    val queue: String,
    val jobname: String,
    val project: String,
    val stdout: String,
    val stderr: String,
    val resource: String,
    val host: String,
    val submitopts: String,
    val commandType: String,
    val command: String,
    val input: String
)
