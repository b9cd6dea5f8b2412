/*
 * Applies an ordered array of data-transfer steps to one application and reports whether all of
 * them succeeded. On failure it also marks the application through the container's application
 * manager.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState

/**
 * Runs the steps in order. When one fails, it and the steps before it are rolled back, last first,
 * and the application goes into ERROR.
 */
class ParallelClusterDataTransferStepSequence(
    private val container: PluginContainer,
    private val steps: Array<ParallelClusterDataTransferStep>
) {
    fun execute(application: ApplicationData): Boolean {
        steps.forEachIndexed { index, step ->
            if (!step.execute(application)) {
                container.log().error("Data transfer step ${step.name} failed for application ${application.id}")
                // take(index + 1) includes the failed step. With steps A, B, C and B failing, B
                // then A are rolled back and C never runs. Rollback results are only logged by the
                // steps.
                steps.take(index + 1).reversed().forEach { it.rollback(application) }
                container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
                return false
            }
        }
        // An empty step array returns true and leaves the application untouched.
        return true
    }
}
