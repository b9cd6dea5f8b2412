/*
 * Replaces the groups a cluster is shared with by those listed in a comma-separated string.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Shares the cluster with the comma-separated groups of acl, in place of those it had.
 */
class ShareClusterAction(private val clusterId: String, private val acl: String) : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        // Example: "a, ,b," splits into "a", " ", "b" and "", which become [a, b]. An empty string
        // gives an empty list.
        env.clusterManager().shareCluster(clusterId, acl.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        return success("Cluster shared")
    }
}
