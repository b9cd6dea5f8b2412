/*
 * Builds an agent's service description from a DOM element in the RaldaNor namespace. Attributes
 * and child elements are read into maps keyed by id or attribute, and apply-acl settings are
 * collected from ancestor elements. Each instance also keeps a mutable access time that canLive
 * reads and resets across calls.
 */
package com.raldanor.service

import com.raldanor.model.service.ActionInfo
import com.raldanor.model.service.ApplyACLInfo
import com.raldanor.model.service.MetadataInfo
import com.raldanor.model.service.OptionInfo
import com.raldanor.model.service.ServiceInfo
import com.raldanor.model.service.SpoolerInfo
import com.raldanor.util.TTL
import com.raldanor.xml.XMLUtils
import org.w3c.dom.Element

/**
 * With a ttl of 0, canLive alternates between true and false on successive calls, because elapsed
 * time is never below zero.
 */
private const val DEFAULT_TIME_TO_LIVE = 0L

data class AgentServiceInfo(
        override val agentId: String,
        override val spooler: SpoolerInfo,
        override val authority: String,
        override val serviceId: String,
        override val name: String?,
        override val ttl: Long,
        override val actions: Map<String, ActionInfo>,
        override val options: Map<String, OptionInfo>,
        override val metadata: Map<String, MetadataInfo>,
        override val aclInfo: List<ApplyACLInfo>): ServiceInfo {

    constructor(agentId: String, spooler: SpoolerInfo, element: Element): this(
            agentId = agentId,
            spooler = spooler,
            authority = element.getAttribute("authority"),
            serviceId = element.getAttribute("id"),
            name = XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "name").firstOrNull()?.textContent,
            ttl = TTL.getTime(element.getAttribute("ttl")) ?: DEFAULT_TIME_TO_LIVE,
            actions = XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "action").map { it.action() }.associateBy { it.name },
            options = XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "option").map { it.option() }.associateBy { it.name },
            metadata = XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "metadata").map { it.metadata() }.associateBy { it.attribute },
            aclInfo = element.getApplyACLInfo())

    /**
     * Zero means the clock is stopped. Declared in the body, so it is left out of the data class
     * equals, hashCode and copy.
     */
    private var accessTime: Long = 0

    private fun currentTimeMillis(): Long = System.currentTimeMillis()

    // The first call starts the clock; once the TTL has expired the clock is reset.
    override fun canLive(): Boolean {
        if (accessTime == 0L) {
            accessTime = currentTimeMillis()
            return true
        } else {
            // With a ttl of 5000 and a start at 1000, a check at 4000 gives 3000 and returns true.
            // A check at 7000 gives 6000, returns false and stops the clock.
            val timeLeft = currentTimeMillis() - accessTime
            return (timeLeft < ttl).also {
                if (!it) {
                    accessTime = 0
                }
            }
        }
    }
}

private fun Element.action() = object : ActionInfo {
    override val name: String = getAttribute("id")
}

private fun Element.option() = object : OptionInfo {
    override val name: String = getAttribute("id")
}

private fun Element.metadata() = object : MetadataInfo {
    override val attribute: String = getAttribute("attribute")
    override val value: String = getAttribute("value")
}

private fun Element.getApplyACLInfo() : List<ApplyACLInfo> =
        XMLUtils.ancestorElements(this) { it.namespaceURI == "http://www.raldanor.com/2000/RaldaNor" && it.localName == "apply-acl" }
            .filter { it.getAttribute("select") != "" }
            .map { ApplyACLInfo(it) }
