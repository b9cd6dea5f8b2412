/*
 * Builds one QueueData for each partition line and counts jobs from the squeue lines by partition
 * name. Both kinds of line arrive mixed in one output and are told apart by their keys.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.model.QueueData
import org.apache.avalon.framework.logger.Logger

/**
 * Reads the output of SlurmCommands.queuesState followed by SlurmCommands.jobsStates: the
 * partitions, with their state and CPUs, and the state of each job by partition.
 */
class QueuesInfoParser(private val log: Logger) {

    fun parse(result: String, clusterId: String): List<QueueData> {
        // Every line becomes a field map at once, so the two filters below only check keys.
        val lines = result.lines().map { fields(it) }
        // A job asking for several partitions counts in each of them
        val jobStates = lines.filter { it.containsKey("JobPartition") }
            .flatMap { job -> job.getValue("JobPartition").split(",").map { it to job["JobState"] } }
        return lines.filter { it.containsKey("PartitionName") }.map { partition ->
            val name = partition.getValue("PartitionName")
            val states = jobStates.filter { it.first == name }.map { it.second }
            // Only PENDING, RUNNING, COMPLETING and SUSPENDED are counted, so other states add to
            // no total. A TotalCPUs that is missing or not a number gives 0 slots.
            QueueData(
                name = name,
                clusterId = clusterId,
                status = partition["State"].orEmpty().lowercase(),
                slots = partition["TotalCPUs"]?.toIntOrNull() ?: 0,
                pendingJobs = states.count { it == "PENDING" },
                runningJobs = states.count { it == "RUNNING" || it == "COMPLETING" },
                suspendedJobs = states.count { it == "SUSPENDED" }
            )
        }.also { log.debug("${it.size} queues found on cluster $clusterId") }
    }

    /**
     * Lines are split on single spaces, so a value that holds a space is cut at that space.
     */
    private fun fields(line: String): Map<String, String> =
        line.trim().split(" ").filter { it.contains("=") }.associate { it.substringBefore("=") to it.substringAfter("=") }
}
