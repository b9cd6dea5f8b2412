/*
 * Marshals each stored template as TemplateInfoAction's Template element and concatenates them
 * inside one template-list root.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import com.raldanor.plugin.hpc.service.actions.TemplateInfoAction.Template

/**
 * The stored templates, each as templateInfo shows it.
 */
class ListTemplatesAction : Action<String> {

    override fun execute(env: HpcEnvironment): String =
        env.storage().listTemplates().joinToString("", "<grid:template-list xmlns:grid='$GRID_NAMESPACE'>", "</grid:template-list>") {
            Utils.marshalToXml(Template(it))
        }
}
