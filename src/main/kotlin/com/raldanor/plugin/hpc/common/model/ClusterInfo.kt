/*
 * Pairs a cluster id with its label, as ClusterManager.clusterInfo returns them.
 */
package com.raldanor.plugin.hpc.common.model

data class ClusterInfo(val id: String, val clusterLabel: String)
