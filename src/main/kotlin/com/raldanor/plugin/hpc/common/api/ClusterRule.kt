/*
 * Leads from a rule to its cluster through a PluginContainer, while queues, hosts and the ACL are
 * read without one.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData

/**
 * A choice offered to the user when submitting: it leads to the cluster that runs the application.
 */
interface ClusterRule {
    /**
     * Only this member receives the container.
     */
    fun findCluster(container: PluginContainer): ClusterData
    fun listQueues(): List<QueueData>
    fun acl(): AclData
    fun listHosts(): List<HostData>
}
