/*
 * Parses XML into a DOM Document using a supplied entity resolver. The constructors all lead to
 * the three-argument one, which makes the factory namespace-aware and XInclude-aware, turns
 * validation off and leaves entity references unexpanded. The shorter constructors default to a
 * new factory and a DefaultErrorLogger, or build a JAXPEntityResolver from the given roots. Each
 * parse makes a fresh DocumentBuilder and attaches the handler and resolver to it.
 */
package com.raldanor.xml

import com.raldanor.util.StringExpander
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

class JAXPParser : DocParser {

    val factory: DocumentBuilderFactory
    val entityResolver: EntityResolver2
    val errorHandler: ErrorHandler

    constructor(entityResolver: EntityResolver2) :
        this(entityResolver, DocumentBuilderFactory.newInstance(), DefaultErrorLogger())

    constructor(efRoot: String, efDataRoot: String, stringExpander: StringExpander) :
        this(JAXPEntityResolver(efRoot, efDataRoot, stringExpander))

    constructor(entityResolver: EntityResolver2, factory: DocumentBuilderFactory, errorHandler: ErrorHandler) {
        this.factory = factory
        // These settings change the factory object that was passed in, so any caller sharing that
        // factory sees them too.
        this.factory.isExpandEntityReferences = false
        this.factory.isNamespaceAware = true
        this.factory.isXIncludeAware = true
        this.factory.isValidating = false
        this.entityResolver = entityResolver
        this.errorHandler = errorHandler
    }

    @Throws(IOException::class, SAXException::class)
    override fun parse(source: InputSource): Document {
        try {
            val builder = factory.newDocumentBuilder()
            builder.setErrorHandler(this.errorHandler)
            builder.setEntityResolver(entityResolver)
            // The system id is replaced only when XMLUtils.resolveSystemId returns non-null.
            val systemId = resolveSystemId(source.systemId)
            if (systemId != null) {
                source.systemId = systemId
            }
            return builder.parse(source)
        } catch (pce: ParserConfigurationException) {
            // Configuration errors are logged and rethrown as SAXException, so callers only handle
            // IOException and SAXException.
            parserLog.error(pce) { "Unable to create document" }
            throw SAXException("Unable to create document", pce)
        }
    }

    private fun resolveSystemId(systemId: String?): String? {
        return XMLUtils.resolveSystemId(systemId)
    }
}
