/*
 * Builds an agent's spooler settings from loose strings or an XML element and fills in defaults
 * for any blank input. Each secondary constructor hands off to the next: element, then the public
 * string form, then the private form, then the primary constructor. The server path is defaulted
 * and then expanded through the StringExpander. The agent path, time to live and type are
 * defaulted separately from that.
 */
package com.raldanor.service

import com.raldanor.model.service.SpoolerInfo
import com.raldanor.util.StringExpander
import com.raldanor.util.TTL
import com.raldanor.util.isTrue
import org.w3c.dom.Element

/**
 * As a data class, equality and hashCode cover all six resolved values, so two inputs that resolve
 * to the same values compare equal.
 */
data class AgentSpoolerInfo(override val agentName: String,
                            override val serverPath: String,
                            override val agentPath: String,
                            override val timeToLive: Long,
                            override val type: String,
                            override val hidden: Boolean) : SpoolerInfo {

    // The agent path falls back to the unexpanded server path
    private constructor(agentName: String,
                        targetServerPath: String,
                        agentPath: String?,
                        timeToLive: String?,
                        type: String?,
                        hidden: Boolean,
                        stringExpander: StringExpander) : this(agentName,
                                                               stringExpander.expandNotNull(targetServerPath),
                                                               if (agentPath.isNullOrBlank()) targetServerPath else agentPath,
                                                               TTL.getTime(timeToLive) ?: 86400000L,
                                                               if (type.isNullOrBlank()) DEFAULT_TYPE
                                                               else type.trim(),
                                                               hidden)

    /**
     * A null or blank serverPath becomes DEFAULT_PATH. For example, blank server and agent paths
     * give serverPath as the expanded placeholder, while agentPath keeps the raw DEFAULT_PATH
     * text.
     */
    constructor(stringExpander: StringExpander,
                agentName: String,
                serverPath: String?,
                agentPath: String?,
                timeToLive: String?,
                type: String?,
                hidden: Boolean) : this(agentName,
                                        if (serverPath == null || serverPath.isBlank()) DEFAULT_PATH
                                        else serverPath,
                                        agentPath,
                                        timeToLive,
                                        type,
                                        hidden,
                                        stringExpander)

    /**
     * Leaves agent path, time to live and type null, so each takes its default; hidden is false.
     */
    constructor(stringExpander: StringExpander, agentName: String, serverPath: String?) :
            this(stringExpander, agentName, serverPath, null, null, null, false)

    /**
     * Under DOM, a missing attribute comes back blank, so the blank-input defaults apply to it.
     */
    constructor(stringExpander: StringExpander,
                agentName: String,
                spoolerElement: Element) :
            this(stringExpander,
                 agentName,
                 spoolerElement.getAttribute("server"),
                 spoolerElement.getAttribute("agent"),
                 spoolerElement.getAttribute("ttl"),
                 spoolerElement.getAttribute("type"),
                 spoolerElement.getAttribute("hidden").isTrue())

    companion object {

        // The escaped dollar stops Kotlin string templating, so the placeholder text reaches
        // stringExpander intact.
        private const val DEFAULT_PATH = "\${EF_SPOOLER_DIR}"

        private const val DEFAULT_TYPE = "data"
    }
}
