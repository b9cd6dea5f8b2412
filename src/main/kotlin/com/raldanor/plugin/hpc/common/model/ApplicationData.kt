/*
 * Holds one application and its submission state. The scheduler job id is private, so callers go
 * through jobSubmitted or jobId, and jobId throws until the id is set.
 */
package com.raldanor.plugin.hpc.common.model

import java.io.File

/**
 * tmpDir joins the root, hpc and the id: root /tmp and id a1 give /tmp/hpc/a1 on Unix.
 */
data class ApplicationData(
    val id: String,
    val owner: String,
    val spooler: SpoolerData,
    val state: ApplicationState,
    val environment: Map<String, String>,
    val job: JobInputData,
    val clusterId: String,
    val remoteUser: String,
    val backendOperation: String? = null,
    private val jobId: String? = null
) {
    /**
     * Tells whether the scheduler's job id has been recorded for this application.
     */
    fun jobSubmitted(): Boolean = jobId != null

    /**
     * The scheduler's job id; throws IllegalStateException before it is recorded.
     */
    fun jobId(): String = checkNotNull(jobId) { "No job submitted for application $id" }

    /**
     * The temporary directory of this application below the given root.
     */
    fun tmpDir(root: String): String = File(File(root, "hpc"), id).path
}
