/*
 * Marshals the queues matched by a rule to XML through QueueList, using the first stored rule when
 * the environment's rule id is blank.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class ListRuleQueuesAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        val ruleId = with(env.ruleId()) {
            if (isBlank()) retrieveFirstRuleId(env.storage()) else this
        }

        return execute(env, ruleId)
    }

    private fun execute(env: HpcEnvironment, ruleId: String): String {
        val queues = env.clusterManager().listRuleQueues(ruleId)
        // The cluster id is read only from the first queue, so an empty result is labelled
        // "unknown".
        val clusterId = queues.firstOrNull()?.clusterId ?: "unknown"

        return Utils.marshalToXml(queueList(clusterId, queues))
    }

    private fun queueList(clusterId: String, queueList: List<QueueData>) = QueueList(clusterId, queueList)
}
