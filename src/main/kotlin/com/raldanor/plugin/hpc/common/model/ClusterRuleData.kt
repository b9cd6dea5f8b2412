package com.raldanor.plugin.hpc.common.model

/**
 * A stored rule: type names the ClusterRule class and options holds its fields as JSON.
 */
data class ClusterRuleData(
    val id: String,
    val label: String,
    val acl: AclData,
    val type: String,
    val options: String
)
