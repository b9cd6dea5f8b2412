/*
 * Lists stored rules and rebuilds one by deserializing its JSON options with Gson into the class
 * named by its stored type.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.google.gson.Gson

class StoredRules(private val container: PluginContainer) : RuleFactory{

    private val gson = Gson()

    override fun listRules(): Map<String, Pair<String, AclData>> =
        container.storage().listRules()
            .associate { it.id to Pair(it.label, it.acl) }

    override fun rule(ruleId: String): ClusterRule {
        val ruleData = container.storage().findRule(ruleId)
        // Class.forName needs a fully qualified class name, and the cast below throws if that
        // class is not a ClusterRule.
        val o = gson.fromJson(ruleData.options, Class.forName(ruleData.type))
        return o as ClusterRule
    }
}
