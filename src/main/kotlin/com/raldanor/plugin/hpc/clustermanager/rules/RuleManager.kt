/*
 * Declares the lookup and listing of cluster rules by id.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.model.AclData

interface RuleManager {
    /**
     * Throws EntityNotFoundException when no rule has that id.
     */
    fun findRule(ruleId: String): ClusterRule
    /**
     * The map goes from each rule id to its label and ACL.
     */
    fun listRules(): Map<String, Pair<String, AclData>>
}
