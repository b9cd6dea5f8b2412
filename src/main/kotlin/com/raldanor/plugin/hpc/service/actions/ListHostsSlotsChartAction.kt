/*
 * Wraps a cluster's host list in an output element with a stylesheet instruction, so that the
 * slots chart view renders it.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

/**
 * As ListHostsStatusChartAction, with the slots chart stylesheet of the grid plug-in.
 */
class ListHostsSlotsChartAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId().ifBlank { retrieveFirstClusterId(env.storage()) }
            ?: return "<ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'></ef:output>"
        val hosts = HostList(clusterId, env.clusterManager().describeCluster(clusterId).acl, env.clusterManager().listHosts(clusterId))

        // The marshalled host list is placed as it is inside the output element, followed by the
        // stylesheet instruction.
        return """
            <ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>
                ${hosts.marshalToXml()}
                <?xml-stylesheet href='${env.efRoot()}/plugins/grid/lib/xsl/grid.list.hosts.slots.chart.xsl' type='text/xsl'?>
            </ef:output>
        """.trimIndent()
    }
}
