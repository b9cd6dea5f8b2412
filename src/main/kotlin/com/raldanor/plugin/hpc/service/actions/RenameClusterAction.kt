/*
 * Renames a cluster in storage only, keyed by the request's cluster id, and reports the new name.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class RenameClusterAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val clusterName = env.clusterName()
        env.storage().renameCluster(env.clusterId(), clusterName)
        return success("Cluster renamed to $clusterName")
    }
}
