/*
 * Schedules a new cluster from a template, using the request's cluster name and user mode, and
 * replies with ef:success naming the cluster.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class CreateClusterAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        // Read once so the same name goes into both the input map and the reply.
        val clusterName = env.clusterName()
        // Only schedules the creation: the next refresh of the applications creates the cluster.
        env.clusterManager().scheduleClusterForCreation(env.templateId(),
            mapOf("clusterName" to clusterName, "userMode" to env.userMode()))
        return success("Creation of $clusterName scheduled.")
    }
}
