/*
 * Stateless XML helpers over the JDK DOM and transform APIs: turning file paths into systemId
 * URIs, serializing nodes to bytes or strings, creating empty documents, and querying elements by
 * namespace and local name. Serialization runs from nodeToString through toByteArray into
 * nodeToStream, which writes through a Transformer obtained from one shared factory.
 */
package com.raldanor.xml

import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object XMLUtils {
    /**
     * Each serialization asks this factory for a fresh Transformer, so one call's declaration
     * setting never carries into another.
     */
    private val transformerFactory: TransformerFactory = TransformerFactory.newInstance()

    /**
     * Resolve an XML systemId, normalizing backslashes and prefixing "file:" when no scheme is present.
     *
     * @param systemId  The URI to be resolved
     * @return  The resolved URI or null
     */
    fun resolveSystemId(systemId: String?): String? = systemId?.let {
        val id = it.replace('\\', '/')
        if (id.indexOf("://") < 0 && !id.startsWith("file:"))
            "file:" + id
        else
            id
    }

    /**
     * A null node gives an empty string rather than null; the bytes are decoded as UTF-8, the
     * transformer's default output encoding for XML.
     */
    @Throws(TransformerException::class, IOException::class)
    fun nodeToString(node: Node?, omitXmlDeclaration: Boolean = true): String =
            toByteArray(node, omitXmlDeclaration)?.toString(Charsets.UTF_8) ?: ""

    private fun nodeToStream(node: Node, result: StreamResult, omitXmlDeclaration: Boolean) {
        transformerFactory.newTransformer().apply {
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, if (omitXmlDeclaration) "yes" else "no")
        }.transform(DOMSource(node), result)
    }

    fun toByteArray(node: Node?, omitXmlDeclaration: Boolean): ByteArray? = node?.let {
        ByteArrayOutputStream().apply {
            nodeToStream(node, StreamResult(this), omitXmlDeclaration)
        }.toByteArray()
    }

    @Throws(ParserConfigurationException::class)
    fun newDocument(): Document = DocumentBuilderFactory.newInstance().run {
        // The factory is set to reject DOCTYPE declarations and not to handle XInclude or expand
        // entity references; the returned document starts empty.
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        isXIncludeAware = false
        isExpandEntityReferences = false
        newDocumentBuilder()
    }.newDocument()

    /**
     * Obtain the list of all elements with the given namespace and local name that are descendents
     * of `this` element.
     */
    fun Element.elements(namespace: String, localName: String): List<Element> =
            getElementsByTagNameNS(namespace, localName).let { nodes ->
                (1..nodes.length).map { nodes.item(it - 1) as Element }
            }

    /**
     * Obtain the last element (in document order) with the given namespace and local name.
     */
    fun Document.lastElement(namespace: String, localName: String): Element? =
            getElementsByTagNameNS(namespace, localName).let { nodes ->
                if (nodes.length > 0)
                    // The empty case returns null instead of indexing at -1.
                    nodes.item(nodes.length - 1) as Element
                else
                    null
            }

    /**
     * Walks parentNode links up to the root, keeping only element nodes that pass the predicate,
     * so the Document node is skipped; reversing puts the outermost first, e.g. for
     * <a><b><c/></b></a>, c gives [a, b].
     */
    fun Element.ancestorElements(predicate: (Element) -> Boolean = { true }): List<Element> = run {
        var parent = this.parentNode
        val result = mutableListOf<Element>()
        while (parent != null) {
            if (parent.nodeType == Node.ELEMENT_NODE && predicate(parent as Element))
                result.add(parent)
            parent = parent.parentNode
        }
        result.reversed()
    }
}
