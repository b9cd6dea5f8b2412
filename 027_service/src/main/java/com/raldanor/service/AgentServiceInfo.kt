/*
 * Describes one service that an agent offers through a spooler, built either from plain values or
 * from a service XML element. The XML constructor reads attributes and namespaced child elements
 * into the shared ServiceInfo fields. canLive then tracks a time-to-live window for the info.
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

data class AgentServiceInfo(override val agentId: String,
                            override val spooler: SpoolerInfo,
                            override val authority: String,
                            override val serviceId: String,
                            override val name: String?,
                            override val ttl: Long,
                            override val actions: Map<String, ActionInfo>,
                            override val options: Map<String, OptionInfo>,
                            override val metadata: Map<String, MetadataInfo>,
                            val aclInfo: List<ApplyACLInfo>) : ServiceInfo
{
    // A missing or unparsable ttl becomes 0. Actions and options are keyed by name, and metadata
    // by attribute; associateBy keeps the last element for a duplicate key.
    constructor(agentId: String, spooler: SpoolerInfo, element: Element) :
            this(agentId,
                 spooler,
                 element.getAttribute("authority"),
                 element.getAttribute("id"),
                 XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "name").firstOrNull()?.textContent,
                 TTL.getTime(element.getAttribute("ttl")) ?: 0,
                 XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "action").map{ action(it) }.associateBy{ it.name },
                 XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "option").map{ option(it) }.associateBy{ it.name },
                 XMLUtils.elements(element, "http://www.raldanor.com/2000/RaldaNor", "metadata").map{ metadata(it) }.associateBy{ it.attribute },
                 getApplyACLInfo(element))

    /**
     * The time at which the service info was last accessed.
     * This field is reset if the service has expired at the time of access.
     */
    private var accessTime = 0L

    // The first call after a reset starts the window and returns true. Later calls compare elapsed
    // time against ttl.
    fun canLive(): Boolean {
        if (accessTime == 0L) {
            accessTime = currentTimeMillis()
            return true
        }
        // For example, with ttl 5000 and a start at 1000, a call at 4000 gives 3000 < 5000, which
        // is true; a call at 7000 gives false and clears accessTime, so the next call opens a new
        // window.
        val canLive = currentTimeMillis() - accessTime < ttl
        if (!canLive) {
            accessTime = 0L
        }
        return canLive
    }

    private fun currentTimeMillis() = System.currentTimeMillis()
}
