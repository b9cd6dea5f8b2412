/*
 * Builds an XML host-status chart for a cluster: a blank cluster id from the environment means the
 * first stored cluster is used, then that cluster's ACL and host list are wrapped in a HostList
 * and embedded, with a stylesheet instruction, inside an ef:output element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListHostsStatusChartAction : Action<String> {


    override fun execute(env: HpcEnvironment): String {
        val clusterId = with(env.clusterId()) {
            if (isBlank()) retrieveFirstClusterId(env.storage()) else this
        }

        return execute(env, clusterId)
    }

    private fun execute(env: HpcEnvironment, clusterId: String?): String {
        // When no cluster can be resolved, an empty ef:output element is returned instead of a
        // chart.
        if (clusterId == null) {
            return "<ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'></ef:output>"
        }

        val acl = env.clusterManager().describeCluster(clusterId).acl
        val hosts = env.clusterManager().listHosts(clusterId)

        return """
            <ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>
                ${hostList(clusterId, acl, hosts).marshalToXml()}
                <?xml-stylesheet href='${env.efRoot()}/plugins/grid/lib/xsl/grid.list.hosts.chart.xsl' type='text/xsl'?>
            </ef:output>
        """.trimIndent()
    }

    private fun hostList(clusterId: String, acl: AclData, hosts: List<HostData>) = HostList(clusterId, acl, hosts)
}
