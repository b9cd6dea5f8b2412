/*
 * Looks up the template for the environment's template id in storage and wraps it in a
 * JAXB-annotated Template. It returns that Template marshalled as XML text. Each template option
 * becomes an option element in the GRID namespace, carrying its key as name, a readable label
 * derived from the key, and its value as text content.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue
import kotlin.jvm.JvmStatic

class TemplateInfoAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val templateData = env.storage().findTemplate(env.templateId())
        val template = Template(templateData)
        return Utils.marshalToXml(template)
    }

    @XmlRootElement(name = "template", namespace = "http://www.raldanor.com/2000/GRID")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class Template(@field:XmlAttribute val id: String,
                   @field:XmlAttribute val name: String,
                   @field:XmlElement(name = "option", namespace = "http://www.raldanor.com/2000/GRID") val options: List<Option>) {

        companion object {
            // Inserts a space before each inner capital letter, then lowercases the whole string
            fun String.camelToSpaces(): String {
                // For example "maxRunTime" becomes "max Run Time" and then "max run time"; the
                // lookbehind keeps a leading capital from gaining a space.
                return """(?<=[a-zA-Z1-9])[A-Z]""".toRegex().replace(this) { " " + it.value }.toLowerCase()
            }

            @JvmStatic
            private fun createInstanceJAXB(): Template {
                TODO("implement it if you need unmarshalling")
            }
        }

        /**
         * Serialized as a type attribute on every template element; it is never taken from
         * TemplateData.
         */
        @field:XmlAttribute
        private val type = "hpc"

        /**
         * Each option's label is the key with spaces inserted and then capitalized, so the key
         * "maxRunTime" gets the label "Max run time".
         */
        constructor(templateData: TemplateData) : this(
                templateData.id, templateData.name,
                templateData.options.map { Option(it.key, it.key.camelToSpaces().capitalize(), it.value) })

        data class Option(@field:XmlAttribute val name: String, @field:XmlAttribute val label: String,
                          @field:XmlValue val value: String)
    }

}
