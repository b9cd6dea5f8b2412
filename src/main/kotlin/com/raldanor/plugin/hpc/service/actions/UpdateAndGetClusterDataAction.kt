/*
 * Asks the cluster manager to refresh the data for the environment's cluster id and return it. The
 * single result is wrapped in a one-element ClusterList, which is returned marshalled as XML text.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class UpdateAndGetClusterDataAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterData = env.clusterManager().updateAndGetClusterData(env.clusterId())
        return Utils.marshalToXml(clusterList(listOf(clusterData)))
    }

    private fun clusterList(clusterDataList: List<ClusterData>): ClusterList {
        return ClusterList(clusterDataList)
    }

}
