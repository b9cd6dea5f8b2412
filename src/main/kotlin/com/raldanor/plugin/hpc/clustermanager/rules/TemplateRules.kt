/*
 * Offers each stored cluster template as a rule whose ACL is a fixed admin-only allow list. Asking
 * a rule for its cluster schedules a new cluster from the template with no parameters. Its queues
 * come from parsing the template with the first parser that accepts it.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.clustermanager.TemplateParser
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplateParser
import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.AclData.AclPriority
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.TemplateData

class TemplateRules(val container: PluginContainer) : RuleFactory {

    override fun listRules(): Map<String, Pair<String, AclData>> =
        container.storage().listTemplates()
            .associate { it.id to Pair(it.name, AclData(AclPriority.ALLOW, listOf("allow-to[applications:admin]", "admin-only"))) }

    override fun rule(ruleId: String): ClusterRule =
        object : ClusterRule {
            // Each call asks the cluster manager to schedule a creation, and nothing here caches
            // the result.
            override fun findCluster(container: PluginContainer): ClusterData =
                container.clusterManager().scheduleClusterForCreation(ruleId, emptyMap())

            override fun listQueues(): List<QueueData> =
                parseTemplate(container.storage().findTemplate(ruleId))
                    .templateInfo.queues.map { QueueData(it, "-", "-", 0, 0,0,0) }

            override fun acl(): AclData =
                AclData(AclPriority.ALLOW, listOf("allow-to[applications:admin]", "admin-only"))

            override fun listHosts(): List<HostData> = ArrayList()
        }

    private fun templateParsers(): List<TemplateParser<*>> =
        listOf(ParallelClusterTemplateParser)

    fun parseTemplate(template: TemplateData): ClusterTemplate =
        templateParsers().firstOrNull { it.accept(template) }?.parse(template) ?:
            throw Exception("No parser found for Template[id=${template.id}, name=${template.name}]")

}
