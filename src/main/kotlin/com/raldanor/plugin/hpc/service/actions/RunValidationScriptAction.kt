/*
 * Runs a script of an application through the application manager and reports it as done. The ids
 * come from the constructor, not from the request.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class RunValidationScriptAction(private val applicationId: String, private val scriptPath: String) : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        env.applicationManager().runValidationScript(applicationId, scriptPath)
        return success("Validation of application $applicationId done")
    }
}
