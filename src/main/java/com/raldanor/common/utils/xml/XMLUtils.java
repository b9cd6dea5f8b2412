package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.annotation.Annotation;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A set of xml static methods.
 */
public final class XMLUtils {

    /**
     * Output method names; findMediaType and findMethod compare them ignoring case.
     */
    static final String HTML = "html";

    static final String XHTML = "xhtml";

    static final String XML = "xml";

    static final String TEXT = "text";

    public static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    /**
     * Namespace declaration text ready to put inside a start tag to bind the ef prefix.
     */
    public static final String EF_NS_ATTRIBUTE = "xmlns:ef=\"" + EF_NS + "\"";

    /**
     * Created on first use by transformerFactory() and then shared by every serialization method
     * here.
     */
    private static TransformerFactory factory;

    private static JoinPoint.StaticPart nodeToStringStaticPart;

    private static Annotation nodeToStringTraced;

    static {
        // static join point describing the execution of nodeToString(Node)
        Factory aspectFactory = new Factory("XMLUtils.java", XMLUtils.class);
        // Describes nodeToString(Node) as a method execution; "9" is the public plus static
        // modifier mask (1 + 8), and the signature strings must match the real method.
        nodeToStringStaticPart = aspectFactory.makeSJP("method-execution",
                aspectFactory.makeMethodSig("9", "nodeToString", "com.raldanor.common.utils.xml.XMLUtils",
                "org.w3c.dom.Node", "node", "javax.xml.transform.TransformerException:java.io.IOException",
                "java.lang.String"), 194);
    }

    private static TransformerFactory transformerFactory() {
        if (factory == null) {
            factory = TransformerFactory.newInstance();
        }
        return factory;
    }

    private XMLUtils() {
        // do nothing
    }

    /**
     * Cloning the node to be co-located into the destDocument.
     * @param node the node to clone
     * @param destDocument the document that will host the new cloned node
     * @return the cloned node, or the given node itself if node or destDocument is null.
     */
    public static Node cloneNode(final Node node, final Document destDocument) {
        // Null input passes through unchanged; otherwise importNode with deep=true copies the
        // whole subtree into destDocument and leaves the source node where it is.
        if ((node == null) || (destDocument == null)) return node;
        return destDocument.importNode(node, true);
    }

    /**
     * Find media type given method.
     * @param method the output method.
     * @return the media type of the specified method.
     */
    public static String findMediaType(final String method) {
        // Unknown methods fall back to text/html, like void ones; e.g. "XML" gives text/xml and
        // "pdf" gives text/html.
        String result = "text/html";
        if (Utils.isVoid(method) || method.equalsIgnoreCase(HTML)) {
            result = "text/html";
        } else if (method.equalsIgnoreCase(XHTML)) {
            result = "application/xhtml+xml";
        } else if (method.equalsIgnoreCase(XML)) {
            result = "text/xml";
        } else if (method.equalsIgnoreCase(TEXT)) {
            result = "text/plain";
        }
        return result;
    }

    /**
     * It ensures that the inputSource object has a valid systemId.
     * It replaces \ with / and prefixes the systemId with file: when it
     * has neither a protocol nor the file: prefix.
     * @param inputSource an InputSource instance.
     * @return the same input source with with the systemId resolved.
     */
    public static InputSource resolveSystemId(final InputSource inputSource) {
        // Mutates the given source. E.g. "C:\dir\a.xsl" becomes "file:C:/dir/a.xsl"; a value
        // containing "://" or starting with "file:" keeps its prefix. A null systemId is left
        // null.
        String systemId = inputSource.getSystemId();
        if (systemId != null) {
            systemId = systemId.replace('\\', '/');
            if (systemId.indexOf("://") < 0 && !systemId.startsWith("file:")) {
                systemId = "file:" + systemId;
            }
            inputSource.setSystemId(systemId);
        }
        return inputSource;
    }

    /**
     * Serialize a Document into a file.
     * @param doc the document to serialize.
     * @param outFile the file to save using XML formatting.
     * @throws TransformerException if anything goes wrong.
     * @throws IOException
     */
    @SuppressWarnings("resource")
    public static void serializeDocument(final Document doc, final File outFile) throws TransformerException, IOException {
        Transformer tf = transformerFactory().newTransformer();
        tf.setOutputProperty(OutputKeys.METHOD, "xml");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        // INDENT alone does not fix the width; this namespaced key asks for four spaces per level.
        tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(outFile);
        tf.transform(source, result);
    }

    /**
     * Returns a node list's XML text representation.
     * @param nodeList the node list to transform into a string
     * @return String
     * @throws TransformerException
     * @throws IOException
     */
    @SuppressWarnings("resource")
    public static String nodeListToString(final NodeList nodeList) throws TransformerException, IOException {
        // A null list yields an empty string, never null.
        String value = "";
        if (nodeList != null) {
            Transformer tf = transformerFactory().newTransformer();
            // Each item is transformed on its own into the same writer, so outputs are
            // concatenated with no separator; without this every item would get its own XML
            // declaration.
            tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            try (StringWriter sw = new StringWriter();) {
                final int size = nodeList.getLength();
                for (int i = 0; i < size; i++) {
                    tf.transform(new DOMSource(nodeList.item(i)), new StreamResult(sw));
                }
                value = sw.toString();
            }
        }
        return value;
    }

    /**
     * Returns a node's XML text representation.
     * @param node the node to transform into a string
     * @return String
     * @throws TransformerException
     * @throws IOException
     */
    @SuppressWarnings("resource")
    static final String nodeToStringBody(final Node node, final JoinPoint joinPoint) throws TransformerException, IOException {
        // This is the untimed body; nodeToString runs it through the closure. A null node yields
        // an empty string.
        String value = "";
        if (node != null) {
            Transformer tf = transformerFactory().newTransformer();
            tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            try (StringWriter sw = new StringWriter();) {
                tf.transform(new DOMSource(node), new StreamResult(sw));
                value = sw.toString();
            }
        }
        return value;
    }

    /**
     * Returns a node's XML text representation.
     * @param node the node to transform into a string
     * @return String
     * @throws TransformerException
     * @throws IOException
     */
    @Traced
    public static String nodeToString(final Node node) throws TransformerException, IOException {
        // Routes the body through the Timing aspect so each call is recorded under this method's
        // @Traced settings.
        try {
            // runs the body through the Timing aspect, using this method's @Traced settings
            JoinPoint joinPoint = Factory.makeJP(nodeToStringStaticPart, null, null, node);
            Timing timing = Timing.aspectOf();
            // Index order is read back by NodeToStringClosure.run: node first, then the join
            // point.
            Object[] state = new Object[2];
            state[0] = node;
            state[1] = joinPoint;
            ProceedingJoinPoint proceedingJoinPoint = new NodeToStringClosure(state).linkClosureAndJoinPoint(65536);
            Annotation traced = nodeToStringTraced;
            // The annotation is looked up reflectively only once and then reused.
            if (traced == null) {
                traced = XMLUtils.class.getDeclaredMethod("nodeToString", Node.class).getAnnotation(Traced.class);
                nodeToStringTraced = traced;
            }
            return (String) timing.addTimingStatistics(proceedingJoinPoint, (Traced) traced);
        } catch (Throwable t) {
            // Any throwable, including TransformerException and IOException, reaches the caller
            // unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Returns string corresponding to the concatenation of the values of all text Nodes
     * of the NodeList passed as input. Non "text" Nodes are omitted.
     * @param nodeList the nodeList from which we're interested in the text only
     * @return a String that represent the concatenation of all the values of the text
     * NodeList's Node. If none is then a zero length String is returned.
     */
    public static String asText(final NodeList nodeList) {
        // Every node with a value counts, not only text nodes: elements have a null value and are
        // skipped, but comments and processing instructions contribute theirs.
        final StringBuilder buffer = new StringBuilder();
        if (nodeList != null) {
            final int length = nodeList.getLength();
            for (int i = 0; i < length; i++) {
                Node node = nodeList.item(i);
                String value = node.getNodeValue();
                if (!Utils.isVoid(value)) {
                    buffer.append(value);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Return true if all the nodes are Text nodes.
     * @param nodeList the node list we're going to inspect.
     * @return true if all the nodes are text ones.
     */
    public static boolean isAllText(final NodeList nodeList) {
        // A null list gives false, an empty list true; CDATA sections count as text, and the scan
        // stops at the first other node.
        boolean ret = (nodeList != null);
        if (nodeList != null) {
            final int length = nodeList.getLength();
            for (int i = 0; i < length && ret; i++) {
                Node node = nodeList.item(i);
                int type = node.getNodeType();
                if (type != Node.CDATA_SECTION_NODE && type != Node.TEXT_NODE) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Find method, given the media type.
     * @param mediaType the media type to analize in order to find the right method.
     * @return the method matching the specified media type.
     */
    public static String findMethod(final String mediaType) {
        // Inverse of findMediaType; unknown or void media types map to html.
        String result = HTML;
        if (Utils.isVoid(mediaType) || "text/html".equalsIgnoreCase(mediaType)) {
            result = HTML;
        } else if (mediaType.equalsIgnoreCase("application/xhtml+xml")) {
            result = XHTML;
        } else if (mediaType.equalsIgnoreCase("text/xml")) {
            result = XML;
        } else if (mediaType.equalsIgnoreCase("text/plain")) {
            result = TEXT;
        }
        return result;
    }

    /**
     * Return the attribute of an xml element as an integer
     * @param element the xml element we're interested form
     * @param attr the name of the attribute we're interested in
     * @param defaultValue  the default value in case it's not found
     * @param log the log instance to use
     * @return the attribute an integer, if not a valid integer, default value is returned.
     */
    public static int getAttributeAsInt(final Element element, final String attr, final int defaultValue, final Log log) {
        if (element == null) {
            throw new IllegalArgumentException("Null element");
        }
        if (Utils.isVoid(attr)) {
            throw new IllegalArgumentException("Null or empty attribute name");
        }
        // DOM returns an empty string for a missing attribute, so the default applies then. A
        // value such as "12px" or " 5" fails parseInt, logs a warning and also gives the default.
        int ret = defaultValue;
        String value = element.getAttribute(attr);
        if (!Utils.isVoid(value)) {
            try {
                ret = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                if (log != null) {
                    log.warn("Element (" + element.getTagName() + ") has an invalid attribute (" + attr + "), using default value (" + defaultValue
                            + ").", e);
                }
            }
        } else if (log != null && log.isDebugEnabled()) {
            log.debug("Element (" + element.getTagName() + ") has no attribute (" + attr + "), using default value (" + defaultValue + ").");
        }
        return ret;
    }

    /**
     * Return the attribute of an xml element as a boolean.
     * @param element the xml element we're interested in
     * @param attr the name of the attribute we're interested in
     * @param defaultValue the default value in case it's not found
     * @param log the log instance to use
     * @return the attribute as a boolean. If not found, the default value is used, otherwise
     * the value is evaluated by Utils#isTrue(String).
     * @see Utils#isTrue(String)
     */
    public static boolean getAttributeAsBoolean(final Element element, final String attr, final boolean defaultValue, final Log log) {
        if (element == null) {
            throw new IllegalArgumentException("Null element");
        }
        if (Utils.isVoid(attr)) {
            throw new IllegalArgumentException("Null or empty attribute name");
        }
        // The default applies only when the value is void; any present value is decided by
        // Utils.isTrue alone.
        boolean ret = defaultValue;
        String value = element.getAttribute(attr);
        if (!Utils.isVoid(value)) {
            ret = Utils.isTrue(value);
        } else if (log != null && log.isDebugEnabled()) {
            log.debug("Element (" + element.getTagName() + ") has no attribute (" + attr + "), using default value (" + defaultValue + ").");
        }
        return ret;
    }

    /**
     * Return the first element, by tag name, within a parent whose kind is Element.
     * @param parent the parent root element 
     * @param tag the tag name of the element we're interested in
     * @return null if not found.
     */
    public static Element getFirstChildElementByTagName(final Element parent, final String tag) {
        // Searches all descendants in document order, not only direct children, and never returns
        // parent itself.
        final NodeList nl = parent.getElementsByTagName(tag);
        Element ret = null;
        if (nl.getLength() > 0) {
            ret = (Element) nl.item(0);
        }
        return ret;
    }

    /**
     * Get the first element by tag name, it can be its root parent.
     * 
     * @param parent
     *            the parent element we're interested from.
     * @param tag
     *            the tag name of the element we're interested in.
     * @return null if not found.
     */
    public static Element getFirstElementByTagName(final Node parent, final String tag) {
        // Only element and fragment nodes are searched; any other type, including a Document,
        // yields null.
        Element element = null;
        if (parent.getNodeType() == Node.ELEMENT_NODE) {
            if (((Element) parent).getTagName().equals(tag)) {
                element = (Element) parent;
            } else {
                element = getFirstChildElementByTagName((Element) parent, tag);
            }
        } else if (parent.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            // Scan all childs when finds a fragment node.
            final NodeList nl = parent.getChildNodes();
            // Fragments are scanned child by child, returning the first match in document order.
            for (int i = 0, size = nl.getLength(); i < size; i++) {
                element = getFirstElementByTagName(nl.item(i), tag);
                if (element != null) {
                    break;
                }
            }
        }
        return element;
    }

    /**
     * Replace a node with the result's children.
     * If the result node contains an ef:output node, then the ef:output children are used instead.
     * @param node the node to replace.
     * @param result a node from which extract the resulting children to put instead of node.
     */
    public static void replaceNodeWithResultChildren(final Node node, final Node result) {
        // Parent and owner document are read first; the node must have a parent.
        final Node parent = node.getParentNode();
        final Document doc = node.getOwnerDocument();
        if (result != null) {
            Node ef = findOutputNode(result);
            NodeList children = (ef != null ? ef.getChildNodes() : result.getChildNodes());
            for (int i = 0, size = children.getLength(); i < size; i++) {
                // Clones go in before node one at a time, keeping their order; because clones are
                // inserted, the iterated child list is never altered.
                parent.insertBefore(cloneNode(children.item(i), doc), node);
            }
        }
        // Removal comes last because node is the insertion reference; a null result just removes
        // node.
        parent.removeChild(node);
    }

    /**
     * Replace a node with another one.
     * @param node the node to replace.
     * @param newNode the node to insert instead
     */
    public static void replaceNodeWithNode(final Node node, final Node newNode) {
        final Node parent = node.getParentNode();
        final Document doc = node.getOwnerDocument();
        if (newNode != null) {
            // newNode is copied into node's document, so it may come from another document.
            parent.insertBefore(cloneNode(newNode, doc), node);
        }
        parent.removeChild(node);
    }

    /**
     * Remove a node from its parent.
     * @param node the node to remove.
     * @return the node removed.
     */
    public static Node removeNode(final Node node) {
        final Node parent = node.getParentNode();
        // Fails if the node has no parent.
        return parent.removeChild(node);
    }

    /*
     * Detect if the resulting node contains a ef:output node.
     * If found, returns it.
     */
    private static Node findOutputNode(final Node result) {
        // Only direct children are checked, matched by the literal name "ef:output", so another
        // prefix bound to EF_NS is not found.
        NodeList nl = result.getChildNodes();
        for (int i = 0, size = nl.getLength(); i < size; i++) {
            Node node = nl.item(i);
            if ("ef:output".equals(node.getNodeName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Create a comment node, hosted by an ef:output element of a new document.
     * @param comment comment to create.
     * @return the comment node.
     */
    public static Comment createCommentNode(String comment) {
        DocParser parser = Utils.locate(DocParser.class);
        Document doc = parser.newDocument();
        // The comment is placed under an ef:output root so it has a parent and owner document when
        // returned.
        Comment ret = doc.createComment(comment);
        Element e = doc.createElementNS(EF_NS, "ef:output");
        doc.appendChild(e);
        e.appendChild(ret);
        return ret;
    }

    /**
     * Create a new empty document.
     * @return newly created document.
     */
    public static Document createDocument() {
        DocParser parser = Utils.locate(DocParser.class);
        return parser.newDocument();
    }

    /*
     * Rethrows any throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable propagates as is; the return type lets
        // callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
