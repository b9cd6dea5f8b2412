/*
 * Renders the jobs of a cluster as XML through DetailedJobList, falling back to the first stored
 * cluster when the environment's cluster id is blank.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListJobsAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        val clusterId = with(env.clusterId()) {
            if (isBlank()) retrieveFirstClusterId(env.storage()) else this
        }

        return execute(env, clusterId)
    }

    private fun execute(env: HpcEnvironment, clusterId: String?): String {
        // When no cluster id resolves, a list with dash placeholders for id and label and no jobs
        // is marshalled, so some XML is always produced.
        val list = if (clusterId != null) jobList(clusterId,
                                                  env.clusterManager().clusterInfo(clusterId).clusterLabel,
                                                  env.clusterManager().listJobs(clusterId)) else
                jobList("-", "-", emptyList())

        return list.marshalToXml()
    }

    private fun jobList(clusterId: String, clusterLabel: String, jobs: List<JobInfo>) =
            DetailedJobList(clusterId, clusterLabel, jobs)
}
