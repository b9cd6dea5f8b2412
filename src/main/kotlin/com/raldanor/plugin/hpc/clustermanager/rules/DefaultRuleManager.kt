/*
 * Merges three rule sources behind one lookup and one listing.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException

/**
 * The rules of the stored rules, of the clusters accepting jobs and of the templates, in that
 * order: when two sources share an id, the first one wins.
 */
class DefaultRuleManager(container: PluginContainer) : RuleManager {

    private val factories: List<RuleFactory> =
        listOf(StoredRules(container), ExistingClusterRules(container), TemplateRules(container))

    /**
     * Asks each factory for its full list until one holds the id, then builds the rule from that
     * factory only.
     */
    override fun findRule(ruleId: String): ClusterRule =
        factories.firstOrNull { it.listRules().containsKey(ruleId) }?.rule(ruleId)
            ?: throw EntityNotFoundException("Rule", ruleId)

    /**
     * Folding from the last factory lets earlier ones overwrite equal ids, because the right-hand
     * map of + wins.
     */
    override fun listRules(): Map<String, Pair<String, AclData>> =
        factories.reversed().fold(emptyMap()) { rules, factory -> rules + factory.listRules() }
}
