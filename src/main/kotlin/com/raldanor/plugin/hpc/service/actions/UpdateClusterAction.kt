/*
 * Schedules an update of the environment's named cluster from its template id through the cluster
 * manager, then returns a success message naming that cluster.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class UpdateClusterAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val clusterName = env.clusterName()
        env.clusterManager().scheduleClusterForUpdate(env.templateId(), clusterName)
        return success("Update of $clusterName scheduled.")
    }

}
