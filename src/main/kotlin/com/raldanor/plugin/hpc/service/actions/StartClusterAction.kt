/*
 * Asks the environment's cluster manager to schedule a start for the given cluster id, then
 * returns a success element without waiting for it.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class StartClusterAction(private val clusterId: String) : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        env.clusterManager().scheduleClusterForStart(clusterId)
        return success("Cluster start scheduled")
    }

}
