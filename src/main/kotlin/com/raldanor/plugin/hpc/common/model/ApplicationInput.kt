package com.raldanor.plugin.hpc.common.model

/**
 * A submission: the rule choosing the cluster, the spooler and the job.
 */
data class ApplicationInput(
    val ruleId: String,
    val owner: String,
    val spooler: SpoolerInputData,
    val job: JobInputData,
    val environment: Map<String, String>
)
