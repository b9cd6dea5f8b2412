/*
 * Declares the application lifecycle operations: starting from input, refreshing, deleting,
 * running a validation script, recording a submitted job id and changing state.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState

@Suppress("TooManyFunctions")
interface ApplicationManager {
    fun start(input: ApplicationInput): ApplicationData
    fun refreshApplications()
    fun deleteApplication(application: ApplicationData)
    fun runValidationScript(applicationId: ApplicationId, scriptPath: String)
    fun registerJobSubmission(application: ApplicationData, jobId: JobId): Boolean
    /**
     * The optional from list defaults to null, and the Boolean result reports the outcome of the
     * state change.
     */
    fun updateApplicationState(
        application: ApplicationData,
        state: ApplicationState,
        from: List<ApplicationState>? = null
    ): Boolean

    fun refreshSubmittedApplications()
}
