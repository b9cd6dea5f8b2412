package com.ef;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A collection of common XML utility methods
 */
public final class XMLUtils {

    /** EF 2000 namespace */
    public final static String EF_NAMESPACE = "http://www.raldanor.com/2000/RaldaNor";
    /** EF Filter Namespace */
    public final static String FILTER_NAMESPACE = "http://www.raldanor.com/2010/RaldaNor/Filter";
    /** EF Hydrogen Namespace */
    public final static String HYDROGEN_NAMESPACE = "http://www.raldanor.com/2009/UI/Hydrogen";
    /** EF actions namespace */
    public final static String EFACTIONS_NAMESPACE = "http://www.raldanor.com/2009/efactions";
    /** EF interactive namespace */
    public final static String INTERACTIVE_NAMESPACE = "http://www.raldanor.com/2012/Interactive";
    /** EF grid namespace */
    public final static String GRID_NAMESPACE = "http://www.raldanor.com/2000/GRID";
    /** EF output tag */
    public final static String EF_OUTPUT_TAG = "ef:output";

    /**
     * Utility classes have only static members; they should never
     * be instantiated
     */
    private XMLUtils() {
    }

    /**
     * Returns an empty DOM Document.
     *
     * @return An empty Document
     *
     */
    public static Document emptyDocument() {
        // Every call builds a new DocumentBuilder, so documents created here are namespace-aware.
        return getDocumentBuilder().newDocument();
    }

    /**
     * Initializes and returns a new DOM DocumentBuilder instance
     *
     * @return A DOM DocumentBuilder instance
     */
    private static DocumentBuilder getDocumentBuilder() {
        // Sets up the factory
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The Apache feature URI is recognised only by Xerces-based parsers. With another parser,
        // setFeature throws, which ends in the RuntimeException below.
        try {
        	// Entity references stay as EntityReference nodes instead of being replaced by their
        	// text.
        	factory.setExpandEntityReferences(false);

        	// Keep external entities and DTDs from being loaded
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        	// Needed so createElementNS nodes and parsed documents keep namespace URIs and
        	// prefixes.
        	factory.setNamespaceAware(true);
        	factory.setXIncludeAware(false);
        	factory.setValidating(false);

            // Gets a DocumentBuilder
            final DocumentBuilder builder = factory.newDocumentBuilder();

            return builder;
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException("Unable to retrieve DocumentBuilder.", ex);
        }
    }

    /**
     * Parses a given String as an XML document.
     *
     * @param xml The XML text to be parsed
     *
     * @return The resulting Document.
     *
     * @throws SAXException
     * @throws IOException
     */
    public static Document parseAsDocument(String xml) throws SAXException, IOException {
        final InputSource inputSource = new InputSource(new StringReader(xml));
        return getDocumentBuilder().parse(inputSource);
    }

    /**
     * Parses a given file as an XML document.
     *
     * @param file The file holding the XML to be parsed
     *
     * @return The resulting Document.
     *
     * @throws SAXException
     * @throws IOException
     */
    public static Document parseAsDocument(File file) throws SAXException, IOException {
        return getDocumentBuilder().parse(file);
    }

    /**
     * Returns the first element matching a given name under a given node.
     *
     * @param node A DOM Node instance
     * @param tagName The tagname we are looking for
     *
     * @return The first matching Element instance.
     */
    public static Element getFirstElementByTagName(Node node, String tagName) {
        // Searches all descendants in document order by qualified name. The cast holds because
        // getElementsByTagName returns only elements. item(0) is null when nothing matches.
        if (node instanceof Document) {
            return (Element) ((Document) node).getElementsByTagName(tagName).item(0);
        }
        if (node instanceof Element) {
            return (Element) (((Element) node)).getElementsByTagName(tagName).item(0);
        }
        // Any other node type, or null, yields null.
        return null;
    }

    /**
     * Dumps the content of a given Node to String.
     *
     * @param node The node to be dumped.
     * @return A String representation of the given node.
     *
     * @throws TransformerException If dumping to String fails.
     * @throws IOException
     */
    public static String nodeToString(Node node) throws TransformerException, IOException {
        // A null node yields "".
        String nodeToString = "";

        if (node != null) {
            Transformer transformer;

            // Gets a transformer
            transformer = TransformerFactory.newInstance().newTransformer();
            // Omitting the XML declaration lets the text be embedded in other output.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            final StringWriter sw = new StringWriter();

            // Dumps the node to StringWriter
            transformer.transform(
                    new DOMSource(node),
                    new StreamResult(sw));
            // Closing a StringWriter has no effect. It is the only source of the declared
            // IOException.
            sw.close();

            nodeToString = sw.toString();
        }

        return nodeToString;
    }

    /**
     * Returns the text content of the first <code>ef:output</code> tag under the given node.
     *
     * @param node The node
     * @return The output text
     */
    public static String getEfOutputText(Node node) {
        if (node == null) {
            throw new IllegalArgumentException("Node is null");
        }

        Element elemOutput;

        // The node itself is checked first, by qualified name. Only if it is not ef:output is its
        // subtree searched. If nothing is found the result is "".
        if (XMLUtils.EF_OUTPUT_TAG.equals(node.getNodeName())) {
            elemOutput = (Element) node;
        } else {
            elemOutput = XMLUtils.getFirstElementByTagName(node, XMLUtils.EF_OUTPUT_TAG);
        }

        return elemOutput != null ? elemOutput.getTextContent() : "";
    }
}
