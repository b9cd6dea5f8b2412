/*
 * Declares a source of cluster rules that DefaultRuleManager lists and builds from.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.model.AclData

/**
 * One source of rules: it lists their ids with label and ACL, and builds the rule of an id.
 */
interface RuleFactory {
    fun listRules(): Map<String, Pair<String, AclData>>
    fun rule(ruleId: String): ClusterRule
}
