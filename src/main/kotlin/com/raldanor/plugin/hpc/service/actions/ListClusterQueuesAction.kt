/*
 * Marshals a cluster's queues as a queue list. A blank cluster id is resolved to the first stored
 * cluster.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class ListClusterQueuesAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        // A blank cluster id falls back to the first stored cluster; with none the list is empty.
        val clusterId = env.clusterId().ifBlank { retrieveFirstClusterId(env.storage()) }
            ?: return Utils.marshalToXml(QueueList("-"))
        return Utils.marshalToXml(QueueList(clusterId, env.clusterManager().listClusterQueues(clusterId)))
    }
}
