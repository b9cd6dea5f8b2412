/*
 * Marshals every submission rule the cluster manager offers as a rule list. Each rule carries its
 * label and its ACL in the same acl form as host lists.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

class ListClusterRulesAction : Action<String> {

    override fun execute(env: HpcEnvironment): String =
        Utils.marshalToXml(RuleList(env.clusterManager().listClusterRules()))

    /**
     * The rules a submission may choose, each with its label and ACL.
     */
    @XmlRootElement(name = "rule-list", namespace = GRID_NAMESPACE)
    class RuleList(rules: Map<String, Pair<String, AclData>> = mapOf()) {
        @field:XmlElement(name = "rule", namespace = GRID_NAMESPACE)
        val rules = rules.map { Rule(it.key, it.value.first, GridAcl(it.value.second)) }
    }

    /**
     * The defaults give JAXB the no-argument constructor it needs.
     */
    class Rule(
        @field:XmlAttribute val id: String? = null,
        @field:XmlAttribute val label: String? = null,
        @field:XmlElement(namespace = GRID_NAMESPACE) val acl: GridAcl? = null
    )
}
