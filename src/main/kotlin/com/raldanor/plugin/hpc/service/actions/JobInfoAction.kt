package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

/**
 * One job, or the application of an app:// job id, as a job list; empty when not found.
 */
class JobInfoAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId()
        val jobId = env.jobId()
        val job = if (jobId.startsWith("app://")) {
            env.clusterManager().applicationInfo(jobId.removePrefix("app://"))
        } else {
            env.clusterManager().jobInfo(jobId, clusterId)
        }
        // listOfNotNull turns a failed lookup into an empty list. The cluster label is still
        // looked up, even for an application.
        return DetailedJobList(clusterId, env.clusterManager().clusterInfo(clusterId).clusterLabel, listOfNotNull(job)).marshalToXml()
    }
}
