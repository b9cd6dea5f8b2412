/*
 * Renames a stored template, keyed by the request's template id, and reports the new name.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class RenameTemplateAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val templateName = env.templateName()
        env.storage().renameTemplate(env.templateId(), templateName)
        return success("Template renamed to $templateName")
    }
}
