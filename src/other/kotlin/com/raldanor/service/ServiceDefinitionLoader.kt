/*
 * Builds a ServiceDefinition from a parsed service definition XML document. It first requires an
 * ef:agent root, then chooses the agent kind from the location elements. Next it resolves every
 * include and builds one service per service element, keyed by URI. Spooler elements are keyed by
 * their parent node, and each service takes the spooler of its nearest keyed ancestor, or a
 * default spooler made from properties. Implementers supply the expander, resolver, properties,
 * file system and describe(); the remaining behaviour comes from the interface's default methods.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import com.raldanor.model.service.ServiceInfo
import com.raldanor.model.service.SpoolerInfo
import com.raldanor.util.RaldaNorProperties
import com.raldanor.util.FileSystem
import com.raldanor.util.StringExpander
import com.raldanor.xml.XMLUtils
import mu.KotlinLogging
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException

private val log = KotlinLogging.logger {}

interface ServiceDefinitionLoader {
    val stringExpander: StringExpander
    val dependencyResolver: DependencyResolver
    val raldaNorProperties: RaldaNorProperties
    val fileSystem: FileSystem

    fun load(document: Document): ServiceDefinition {
        val agentElement = agentElement(document)
        val agentName = agentElement.getAttribute("id")
        val authority = agentElement.getAttribute("authority")

        // If a location-list holds locations, the agent is a MultiLocationAgent; otherwise it is a
        // SingleLocationAgent built from the last location element. With no locations at all, the
        // agent is local.
        val agent: AgentInfo = if (containsLocations(document)) {
            val locationListElement = locationListElement(document)
            val multiLocationAgent =
                if (locationListElement != null && locationListElement.containsLocations())
                    MultiLocationAgent(agentName, authority, locationListElement)
                else null
            multiLocationAgent ?: SingleLocationAgent(
                agentName, authority, this.locationElement(document)!!
            )
        } else LocalAgent(agentName, authority)

        val failedDependencies = ArrayList<String>()
        // The blank check runs on the raw attribute, before expansion, so a missing or empty xml
        // attribute fails even if expansion could have produced a value.
        val includes = XMLUtils.elements(document.documentElement!!, "http://www.raldanor.com/2000/RaldaNor", "include")
            .map { it.getAttribute("xml") }.onEach {
                if (it.isNullOrBlank())
                    throw SAXException("ef:include without xml attribute in ${describe()}")
            }.map { stringExpander.expandNotNull(it) }

        // Failures are collected rather than stopping at the first one, so the thrown message
        // lists every include that failed, one per line.
        includes.forEach {
            try {
                dependencyResolver.resolve(it)
            } catch (ex: Exception) {
                failedDependencies.add(it)
            }
        }
        if (failedDependencies.isNotEmpty())
            throw SAXException(failedDependencies.joinToString("\n") { "Could not parse included SDF: $it" })

        // Each spooler is keyed by its parent node, so it applies to that parent's subtree. If two
        // spoolers share a parent, associate keeps the later one.
        val spoolers = XMLUtils.elements(document.documentElement, "http://www.raldanor.com/2000/RaldaNor", "spooler").associate {
            it.parentNode to spooler(agentName, it)
        }
        val services = XMLUtils.elements(
            document.documentElement, "http://www.raldanor.com/2000/RaldaNor",
            "service"
        ).map { serviceInfo(agentName, spoolers, it) }
        // This must run before associateBy, which would otherwise silently keep only the last
        // service for a repeated URI.
        findDuplicates(services)
        return ServiceDefinition(agent, services.associateBy { it.uri() })
    }

    private fun spooler(agentName: String, element: Element): SpoolerInfo = AgentSpoolerInfo(stringExpander, agentName, element)

    fun findDuplicates(services: List<ServiceInfo>) {
        // Only the first duplicated URI found is reported, and it becomes the exception message.
        val duplicates = services.groupBy { it.uri() }.filter { it.value.size > 1 }
        duplicates.entries.firstOrNull()?.let {
            throw DuplicateServiceException(it.key)
        }
    }

    private fun serviceInfo(
        agentId: String,
        spoolers: Map<Node, SpoolerInfo>,
        element: Element
    ): AgentServiceInfo {
        // Suppose a spooler is a child of a group element and a service sits inside that group:
        // the lookup walks up from the service, hits the group and returns its spooler. A service
        // whose ancestors have no spooler gets the default.
        val spoolerInfo = findSpoolerForNode(spoolers, element) ?: defaultSpooler(agentId)
        return AgentServiceInfo(agentId, spoolerInfo, element)
    }

    // Walks up the ancestors of the node until one with a declared spooler is found
    private fun findSpoolerForNode(spoolers: Map<Node, SpoolerInfo>, node: Node?): SpoolerInfo? = when {
        // The recursion ends at the document node, whose parentNode is null.
        node != null -> spoolers[node] ?: findSpoolerForNode(spoolers, node.parentNode)
        else -> null
    }

    /**
     * A non-blank expanded EF_SPOOLER_DIR is used as is. Otherwise the path is the temp directory
     * the file system derives from the required EF_ROOT and the optional EF_TMP_DIR.
     */
    fun defaultSpooler(agentName: String): SpoolerInfo {
        val path = expandedProperty(RaldaNorProperties.Strings.EF_SPOOLER_DIR).let {
            if (it.isNullOrBlank())
                fileSystem.efTmpDir(
                    expandedRequiredProperty(RaldaNorProperties.Strings.EF_ROOT),
                    expandedProperty(RaldaNorProperties.Strings.EF_TMP_DIR)
                ).absolutePath
            else
                it
        }

        return AgentSpoolerInfo(stringExpander, agentName, path)
    }

    fun expandedProperty(key: RaldaNorProperties.Strings) =
        stringExpander.expand(raldaNorProperties.optionalProperty(key))

    fun expandedRequiredProperty(key: RaldaNorProperties.Strings) = stringExpander.expandNotNull(raldaNorProperties.requiredProperty(key))
    fun describe(): String

    private fun agentElement(document: Document): Element {
        val root = document.documentElement
        // The namespace is checked as well as the local name, so an 'agent' root outside the
        // RaldaNor namespace is rejected.
        if (root.namespaceURI != "http://www.raldanor.com/2000/RaldaNor" || root.localName != "agent") {
            log.error(
                "The RaldaNor SDF (${describe()}) must always have 'ef:agent' as root element"
            )
            throw SAXException("The RaldaNor Service Definition File must have the 'ef:agent' tag as root element")
        }
        return root
    }

    private fun containsLocations(document: Document) = document.documentElement.containsLocations()

    private fun Element.containsLocations() = XMLUtils.elements(this, "http://www.raldanor.com/2000/RaldaNor", "location").isNotEmpty()

    private fun locationListElement(document: Document) =
        XMLUtils.lastElement(document, "http://www.raldanor.com/2000/RaldaNor", "location-list")

    private fun locationElement(document: Document) = XMLUtils.lastElement(document, "http://www.raldanor.com/2000/RaldaNor", "location")

    class DuplicateServiceException(message: String) : Exception(message)
}
