package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

/**
 * Runs the action that ListJobActionsAction rendered (its id as action_name, e.g. "kill") on the
 * job, or on the application of an app:// job id; returns what the backend answered.
 */
class JobActionAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val jobId = env.jobId()
        // The name is upper-cased to find the constant, so "kill" gives KILL. A name that is not a
        // constant makes valueOf throw IllegalArgumentException.
        val action = JobAction.valueOf(env.actionName().uppercase())
        return if (jobId.startsWith("app://")) {
            env.clusterManager().applicationAction(listOf(jobId.removePrefix("app://")), action)
        } else {
            env.clusterManager().jobAction(env.clusterId(), listOf(jobId), action)
        }
    }
}
