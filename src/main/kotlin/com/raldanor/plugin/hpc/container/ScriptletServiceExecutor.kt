/*
 * Runs services from a service definition through the scriptlet environment, either synchronously
 * (optionally as another user) or by scheduling them. Both synchronous paths pass the returned XML
 * node to retrieveValue, which turns it into the trimmed ef output text or throws an exception.
 */
package com.raldanor.plugin.hpc.container

import com.ef.XMLUtils
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.scheduler.TriggerBuilder

import org.w3c.dom.Node

/**
 * Scriptlet service executor
 * @param env scriptlet environment
 */
internal class ScriptletServiceExecutor(val env: ScriptletEnvironment) : ServiceExecutor {

    override fun execute(sdf: String, uri: String, parameters: Map<String, String>): String {
        val result = env.execute(sdf, uri, parameters)
        return retrieveValue(result, uri, sdf)
    }

    override fun executeAsUser(user: String, sdf: String, uri: String, parameters: Map<String, String>): String {
        val result = env.executeAsUser(user, sdf, uri, parameters)
        return retrieveValue(result, uri, sdf)
    }

    /**
     * Schedules the service with a priority 1 trigger that starts now; nothing is returned, and
     * the service's result or errors are not examined here.
     */
    override fun executeAsynchronously(sdf: String, uri: String, parameters: Map<String, String>) {
        val trigger = TriggerBuilder.newSimpleTrigger().withPriority(1).startNow().build()
        env.schedule(sdf, uri, parameters, trigger)
    }

    private fun retrieveValue(result: Node?, uri: String, sdf: String): String {
        return when {
            result == null -> throw Exception("[ScriptletServiceExecutor] Failed to execute service: $uri from sdf $sdf: null result")
            // Any ef:error element in the result fails the call, and the trimmed output text goes
            // into the exception message.
            XMLUtils.getFirstElementByTagName(result, "ef:error") != null -> {
                throw Exception("[ScriptletServiceExecutor] Failed to execute service: $uri from sdf $sdf: ${XMLUtils.getEfOutputText(result).trim()}")
            }
            else -> {
                XMLUtils.getEfOutputText(result).trim()
            }
        }
    }
}
