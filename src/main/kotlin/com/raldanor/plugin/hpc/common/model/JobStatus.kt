package com.raldanor.plugin.hpc.common.model

/**
 * label is the scheduler's status, efStatus the name of an EfJobStatus and state the portal's
 * short form.
 */
data class JobStatus(val label: String, val efStatus: String, val state: String)
