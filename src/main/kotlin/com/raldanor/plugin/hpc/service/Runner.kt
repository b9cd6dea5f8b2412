/*
 * Ties an action to a fresh HpcEnvironment for each call. The two objects fix the result type to
 * Element or String, so a caller picks the runner that matches its action.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.container.DefaultPluginContainer
import org.w3c.dom.Element

/**
 * Runs an action on a new container and the request properties of the scriptlet environment,
 * and closes the container when the action is done.
 */
sealed class Runner<T> {

    /**
     * use closes the environment even when execute throws, so the container lives only for this
     * one call.
     */
    fun run(raldanor: ScriptletEnvironment, action: Action<T>): T =
        HpcEnvironment(DefaultPluginContainer(raldanor), HpcScriptletProperties(raldanor)).use { action.execute(it) }

    object ElementRunner : Runner<Element>()

    object StringRunner : Runner<String>()
}
