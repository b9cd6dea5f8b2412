/*
 * Resolves an ACL selection pattern to ACL ids by evaluating it as an XPath node-set expression
 * against one DOM document fixed at construction. select keeps only element nodes whose tag name
 * is exactly ef:acl and returns their id attributes in node-list order, ignoring every other node.
 * Void patterns and expressions that fail to evaluate yield an empty list.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.RaldaNorNamespaceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Selector that use XPath functionalities to select the referenced entities.
 *
 * <p>Admitted pattern formats are XPath but only "ef:acl" element are selected.
 * The XML Namespace is always supplied by the {@link XPathSelector#namespaceContext}.</p>
 */
public class XPathSelector extends ACLSelector {

    private final Document document;
    private final XPathFactory xpathFactory;
    private final NamespaceContext namespaceContext;

    /**
     * Build the selector using the specified document context.
     *
     * @param document    The XML document where the search for entities is executed.
     */
    protected XPathSelector(final Document document) {
        if (document == null) {
            throw new IllegalArgumentException("Null document");
        }
        this.document = document;
        // One factory is kept per selector, and a fresh XPath is built from it for each
        // evaluation.
        this.xpathFactory = XPathFactory.newInstance();
        // Prefixes used in patterns are resolved through this context.
        this.namespaceContext = new RaldaNorNamespaceContext(getLog());
    }

    @Override
    protected List<String> select(String pattern) {
        if (Utils.isVoid(pattern)) {
            // A void pattern never reaches XPath and returns the immutable empty list, whereas
            // other calls return a new mutable list.
            return Collections.emptyList();
        }

        final List<String> result = new ArrayList<>();
        final NodeList nodeList = evaluatePattern(pattern);

        if (nodeList != null) {
            final int length = nodeList.getLength();
            getLog().debug("selected nodes (" + length + ")");
            for (int i = 0; i < length; i++) {
                final Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    final Element e = (Element) node;
                    // Compares the qualified tag name as written, so an acl element with another
                    // prefix, or none, is skipped even if its namespace matches.
                    if (e.getTagName().equals("ef:acl")) {
                        // An element without an id attribute adds the empty string, since DOM
                        // getAttribute returns that for absent attributes.
                        result.add(e.getAttribute("id"));
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("added id (" + e.getAttribute("id") + ")");
                        }
                    } else {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("Element (" + e + ") is not an " + "ef:acl");
                        }
                    }
                }
            }

            return result;
        }
        return result;
    }

    private NodeList evaluatePattern(String pattern) {
        XPath xpath = xpathFactory.newXPath();
        xpath.setNamespaceContext(namespaceContext);

        NodeList nodeList = null;
        try {
            // Any XPathExpressionException, including one for a pattern whose result is not a node
            // set, is logged and leaves the result null, which select turns into an empty list.
            nodeList = (NodeList) xpath.evaluate(pattern,
                    document,
                    XPathConstants.NODESET);
        } catch (XPathExpressionException xpee) {
            getLog().error("Error selecting pattern (" + pattern + ")", xpee);
        }
        return nodeList;
    }

    @Override
    public String toString() {
        return "XPathSelector";
    }
}
