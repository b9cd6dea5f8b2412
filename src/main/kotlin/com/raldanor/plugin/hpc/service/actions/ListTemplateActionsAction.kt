/*
 * Produces the XML action items offered for a template by rendering four fixed enum entries and
 * concatenating each marshalled TemplateActionItem. Each entry carries an id, a display name and
 * an optional JavaScript function name. Render appends a quoted argument list, built from a fixed
 * list id and the template id, to that function name.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

class ListTemplateActionsAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {

        val templateId = env.templateId()

        // valueOf throws for names not in the enum, so these strings must match the entry names
        // exactly; their order sets the output order.
        return listOf("CREATECLUSTER", "UPDATECLUSTER", "RENAME", "DELETE").map { TemplateActionRenderer.valueOf(it).render(templateId) }.joinToString(separator = "") { Utils.marshalToXml(it) }

    }

    /**
     * By default actionName capitalises id, so rename becomes Rename, and the parameter formatter
     * quotes each argument: ["ef-list-templates", "42"] becomes ('ef-list-templates', '42');.
     */
    enum class TemplateActionRenderer(private val id: String,
                                      private val actionName: String = id.capitalize(),
                                      private val javascriptActionParameters: (List<String>) -> String = { it.joinToString(", ", "(", ");") { "'$it'" } },
                                      private val javascriptAction: String? = null) {
        CREATECLUSTER(id = "createcluster", actionName = "Create Cluster", javascriptAction = "gridListTemplates.goCreateCluster"),
        UPDATECLUSTER(id = "updatecluster", actionName = "Update Cluster", javascriptAction = "gridListTemplates.goPCUpdateCluster"),
        RENAME(id = "rename", javascriptAction = "gridListTemplates.goRenameTemplate"),
        DELETE(id = "delete", javascriptAction = "gridListTemplates.goDeleteTemplate");

        fun render(templateId: String): TemplateActionItem {
            // A null javascriptAction stays null, so the item carries no script call.
            return TemplateActionItem(id, actionName, javascriptAction?.let { it + javascriptActionParameters(listOf("ef-list-templates", templateId)) })
        }
    }

    @XmlRootElement(name = "item-action", namespace = "http://www.raldanor.com/2000/RaldaNor")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class TemplateActionItem(@XmlAttribute private val id: String,
                             @field:XmlElement(namespace = "http://www.raldanor.com/2000/RaldaNor") private val name: String,
                             @field:XmlElement(name = "invoke-javascript", namespace = "http://www.raldanor.com/2009/efactions") private val javascriptAction: String?) {
        companion object {
            @JvmStatic
            @Suppress("UNUSED") // used by JAXB unmarshal
            private fun createInstanceJAXB(): TemplateActionItem = TODO("implement it if you need unmarshalling")
        }
    }

}
