/*
 * Holds one stored cluster, whose state decides whether it accepts jobs.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper

/**
 * A cluster as stored; options are backend-specific, as JSON.
 */
data class ClusterData(
    val id: String,
    val label: String,
    val state: ClusterState,
    val backendName: String,
    val scheduler: String,
    val queues: List<String>,
    val acl: AclData,
    val remoteUserMapper: RemoteUserMapper,
    val options: String? = null
) {
    /**
     * Delegates to ClusterState; Action.retrieveFirstRuleId uses it to choose which cluster ids
     * count as rule candidates.
     */
    fun acceptsJobs(): Boolean = state.acceptsJobs()
}
