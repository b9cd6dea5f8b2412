/*
 * Looks up one host of the requested cluster and returns it as a host list with a single host and
 * the cluster's ACL. The XML has the same shape that ListHostsAction returns for all hosts.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class HostInfoAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId()
        val host = env.clusterManager().hostInfo(env.host(), clusterId)
        return HostList(clusterId, env.clusterManager().describeCluster(clusterId).acl, listOf(host)).marshalToXml()
    }
}
