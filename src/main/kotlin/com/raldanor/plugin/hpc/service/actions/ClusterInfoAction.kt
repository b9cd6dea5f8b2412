/*
 * Returns the cluster named by the request as a one-entry GridML cluster list.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class ClusterInfoAction : Action<String> {

    /**
     * Wrapping the result in a list gives the reply the same shape as a full cluster listing.
     */
    override fun execute(env: HpcEnvironment): String =
        Utils.marshalToXml(ClusterList(listOf(env.clusterManager().describeCluster(env.clusterId()))))
}
