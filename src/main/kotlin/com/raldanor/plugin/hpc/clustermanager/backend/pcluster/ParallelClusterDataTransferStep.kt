/*
 * Wraps a named pair of functions for one application, one doing a data-transfer step and one
 * undoing it, and logs each outcome at debug level. ParallelClusterDataTransferStepSequence calls
 * execute in order, and rollback when a step fails.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData

/**
 * One step of a data transfer: action does it and rollback undoes it; each tells whether it
 * succeeded.
 */
class ParallelClusterDataTransferStep(
    private val container: PluginContainer,
    val name: String,
    private val action: (ApplicationData) -> Boolean,
    private val rollback: (ApplicationData) -> Boolean
) {
    fun execute(application: ApplicationData): Boolean =
        action(application).also { container.log().debug("Step $name for application ${application.id} succeeded: $it") }

    /**
     * Writing rollback(application) here would call this method itself, so invoke is used to call
     * the function held in the property.
     */
    fun rollback(application: ApplicationData): Boolean =
        rollback.invoke(application).also { container.log().debug("Rollback of step $name for application ${application.id} succeeded: $it") }
}
