/*
 * Turns each action the cluster manager allows for a cluster into an item element. The element
 * reuses the template action item type. Its script calls the matching cluster method of the grid
 * list page for the current cluster.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import com.raldanor.plugin.hpc.service.actions.ListTemplateActionsAction.TemplateActionItem

/**
 * The actions the cluster allows in its state, as item actions calling gridListClusters, as the
 * template actions call gridListTemplates: STOP gives gridListClusters.goStopCluster(...).
 */
class ListClusterActionsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId()
        return env.clusterManager().listClusterActions(clusterId).joinToString("") {
            // Example: STOP becomes "stop" and then "Stop". The item id is "stop" and the script
            // calls goStopCluster.
            val name = it.name.lowercase().replaceFirstChar(Char::uppercase)
            // The items are joined with no separator and no root element. No allowed actions gives
            // an empty string.
            Utils.marshalToXml(TemplateActionItem(it.name.lowercase(), name,
                "gridListClusters.go${name}Cluster('ef-list-clusters', '$clusterId');"))
        }
    }
}
