/*
 * Marshals all hosts of a cluster with the cluster's ACL. A blank cluster id is resolved to the
 * first stored cluster.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListHostsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        // A blank cluster id falls back to the first stored cluster; with none the list is empty.
        val clusterId = env.clusterId().ifBlank { retrieveFirstClusterId(env.storage()) }
            ?: return HostList("-").marshalToXml()
        // The ACL comes from the cluster description, which is a separate call from the host
        // listing.
        val acl = env.clusterManager().describeCluster(clusterId).acl
        return HostList(clusterId, acl, env.clusterManager().listHosts(clusterId)).marshalToXml()
    }
}
