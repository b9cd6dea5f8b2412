/*
 * The counts of one queue of a cluster by job state, along with its slots.
 */
package com.raldanor.plugin.hpc.common.model

data class QueueData(
    val name: String,
    val clusterId: String,
    val status: String,
    val slots: Int,
    val pendingJobs: Int,
    val runningJobs: Int,
    val suspendedJobs: Int
)
