/*
 * Exposes each stored cluster that accepts jobs as a rule keyed by its id. A rule keeps only that
 * id and queries storage or the cluster manager on every call for the cluster, ACL, queues and
 * hosts.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData

class ExistingClusterRules(val container: PluginContainer) : RuleFactory {

    /**
     * Clusters whose acceptsJobs() is false are dropped, and a repeated id keeps the last entry.
     */
    override fun listRules(): Map<String, Pair<String, AclData>> =
        container.storage().listClusters()
            .filter { it.acceptsJobs() }
            .associate { it.id to Pair(it.label, it.acl) }

    override fun rule(ruleId: String): ClusterRule =
        object : ClusterRule {
            override fun findCluster(container: PluginContainer): ClusterData =
                container.storage().findCluster(ruleId)

            override fun listQueues(): List<QueueData> =
                container.clusterManager().listClusterQueues(ruleId)

            // Fetches the cluster again on each call to read its ACL.
            override fun acl(): AclData =
                findCluster(container).acl

            override fun listHosts(): List<HostData> =
                container.clusterManager().listHosts(ruleId)

        }
}
