/*
 * Marshals the hosts matched by a rule to XML, treating a blank rule id as a request for the first
 * stored rule.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListRuleHostsAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        val ruleId = with(env.ruleId()) {
            if (isBlank()) retrieveFirstRuleId(env.storage()) else this
        }

        return execute(env, ruleId)
    }

    private fun execute(env: HpcEnvironment, ruleId: String): String {
        val hosts = env.clusterManager().listRuleHosts(ruleId)
        // The cluster id and its ACL come from the first host; with no hosts the id becomes
        // "unknown" and the ACL falls back to ALLOW with the single entry "admin-only".
        val clusterId = hosts.firstOrNull()?.clusterId
        val acl = clusterId?.let { env.clusterManager().describeCluster(it).acl } ?: AclData(AclData.AclPriority.ALLOW, listOf("admin-only"))

        return hostList(clusterId ?: "unknown", acl, hosts).marshalToXml()
    }

    private fun hostList(clusterId: String, acl: AclData, hostList: List<HostData>) = HostList(clusterId, acl, hostList)

}
