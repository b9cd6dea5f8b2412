/*
 * Schedules deletion of one cluster and replies with ef:success.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * The cluster id comes from the constructor, not from the request properties.
 */
class DeleteClusterAction(private val clusterId: String) : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        env.clusterManager().scheduleClusterForDeletion(clusterId)
        return success("Cluster deletion scheduled")
    }
}
