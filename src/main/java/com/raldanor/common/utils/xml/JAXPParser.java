package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * This is an implementation of DocParser able to manage a XML input source and render it as a
 * {@link Document} object.
 * 
 */
public class JAXPParser implements DocParser {

    /** The XML DocumentBuilderFactory factory */
    private final DocumentBuilderFactory fct;

    /** Logging error hanlder */
    private final ErrorHandler errorHandler;

    /** XML resolver */
    private EntityResolver2 entityResolver;

    /**
     * Creates a new instance of JAXPParser
     */
    public JAXPParser() {

        this.fct = DocumentBuilderFactory.newInstance();
        this.errorHandler = new DefaultErrorLogger();
        this.entityResolver = new JAXPEntityResolver();

        // setup for:
        // - not expand entity references
        // - namespace aware
        // - xinclude aware for parsing
        // - validation is not enabled by default

        this.fct.setExpandEntityReferences(false);
        this.fct.setNamespaceAware(true);
        // XInclude processing needs a namespace-aware parser, so setNamespaceAware must stay true
        // for includes to be honoured.
        this.fct.setXIncludeAware(true);
        this.fct.setValidating(false);
    }

    /**
     * Set the {@code EntityResolver} to use to resolve Entity references.
     * 
     * @param entityResolver
     *            the entityResolver to use
     */
    public void setEntityResolver(final EntityResolver2 entityResolver) {
        // Null is stored as is; the builder then falls back to its own default entity resolution.
        this.entityResolver = entityResolver;
    }

    /**
     * Get the {@code EntityResolver} used by this instance
     * 
     * @return the entityResolver to use
     */
    public EntityResolver2 getEntityResolver() {
        return this.entityResolver;
    }

    /**
     * Use a DOM document builder to parse the specified {@code InputSource}.
     * 
     * @param inputSource
     *            the input source to parse
     * @return the parsed document
     * @throws SAXException
     *             any SAX exception, possibly wrapping another exception.
     * @throws IOException
     *             this can arise from the byte stream or character stream.
     * 
     */
    public Document parse(final InputSource inputSource) throws SAXException, IOException {

        if (inputSource == null) {
            throw new IllegalArgumentException("Null InputSource");
        }

        Document document;
        try {
            // A new builder per call picks up the resolver current at that moment, and builders
            // are never shared between callers.
            DocumentBuilder builder = this.fct.newDocumentBuilder();

            builder.setErrorHandler(this.errorHandler);
            builder.setEntityResolver(this.entityResolver);

            document = builder.parse(XMLUtils.resolveSystemId(inputSource));
        } catch (ParserConfigurationException pce) {
            getLog().error("Unable to create document", pce);
            // Configuration errors surface as SAXException so callers only handle the exceptions
            // declared by DocParser.
            throw new SAXException("Unable to create document", pce);
        }

        return document;
    }

    /**
     * Create an empty document.
     * 
     * @return the created document, or {@code null} if it cannot be created
     */
    public Document newDocument() {
        try {
            return this.fct.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException pce) {
            getLog().error("Unable to create empty document", pce);
            // Returns null instead of throwing, so callers must handle a missing document.
            return null;
        }
    }

    /**
     * Get the {@code Log} object for logging.
     * 
     * @return The log object
     * 
     * @see LogFactory#getLog(Class)
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
