/*
 * Defines one service method as an execute call on an HpcEnvironment. It adds helpers for the
 * ef:success reply and for defaults when the request names no cluster or rule. Runner builds the
 * environment and calls execute once. retrieveFirstRuleId throws NoSuchElementException when there
 * are no rules, no clusters accepting jobs and no templates.
 */
package com.raldanor.plugin.hpc.service

import com.ef.EFSuccess
import com.raldanor.plugin.hpc.common.api.Storage
import org.w3c.dom.Element

/**
 * One call of a Service method: it runs on the environment the runner builds for that call.
 */
interface Action<T> {

    /**
     * T matches the runner used: Element for replies such as success, and String for marshalled
     * XML.
     */
    fun execute(env: HpcEnvironment): T

    /**
     * The ef:success answer of the actions that only change something.
     */
    fun success(message: String? = null): Element = EFSuccess(message).toElement()

    /**
     * The cluster shown when the request names none: the first stored one, or null when there is
     * none.
     */
    fun retrieveFirstClusterId(storage: Storage): String? = storage.listClusters().firstOrNull()?.id

    /**
     * The rule used when the request names none: the first one in the order the rule manager
     * searches them (stored rules, clusters accepting jobs, templates).
     */
    fun retrieveFirstRuleId(storage: Storage): String =
        (storage.listRules().map { it.id } +
            storage.listClusters().filter { it.acceptsJobs() }.map { it.id } +
            storage.listTemplates().map { it.id }).first()
}
