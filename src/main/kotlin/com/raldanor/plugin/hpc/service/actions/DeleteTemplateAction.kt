/*
 * Removes a stored template by id and replies with ef:success.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class DeleteTemplateAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        // Goes straight to storage instead of through the cluster manager.
        env.storage().deleteTemplate(env.templateId())
        return success("Template deleted")
    }
}
