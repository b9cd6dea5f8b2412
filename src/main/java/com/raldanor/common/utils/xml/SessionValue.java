package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores an arbitrary node list, potentially mixing element(s) and text
 * children.
 * New instances can be created calling one of the available constructors.
 * When SessionValue objects are initialized using the constructor
 * SessionValue(String string), i.e. with just a piece of text without
 * any element, a document is created "under the hood" because XML node
 * lists cannot exist without a parent to host them. To accomplish that,
 * a new document is obtained from the DocParser and a dummy root element
 * is filled with the specified text in order to get a valid node list.
 */
public final class SessionValue implements Serializable {
    //
    // given a string, it produces a valid node list
    //
    private static NodeList createNodeListFrom(String string) {
        // A null string is rejected here, before any document or node is created.
        if (string == null) {
            throw new IllegalArgumentException("Null string");
        }
        DocParser parser;
        parser = Utils.locate(DocParser.class);
        Document doc = parser.newDocument();
        // A text node cannot form a node list on its own, so it gets a throwaway root; the result
        // is that root's child list, holding one text node.
        Element root = doc.createElement("dummy-root");
        doc.appendChild(root);
        root.appendChild(doc.createTextNode(string));
        return root.getChildNodes();
    }

    private final NodeListWrapper nodeListWrapper;

    /**
     * Build a new instance given a string.
     * The string will be converted into a text child
     * of a dummy root element before being stored as a node list.
     * @param string the string you want to convert in
     *		 a valid node list in order to be stored.
     */
    public SessionValue(String string) {
        // The helper is static because this(...) must be the first statement, so the node list is
        // built before delegating.
        this(createNodeListFrom(string));
    }

    /**
     * Build a new instance given a node list to
     * be wrapped around.
     * @param nodeList the node list you want to
     * 		 wrap around.
     */
    public SessionValue(NodeList nodeList) {
        nodeListWrapper = new NodeListWrapper(nodeList);
    }

    /**
     * Returns a string representation of the underlying SessionValue,
     * i.e. the string representation of the wrapped node list.
     * @return a string representation of the underlying SessionValue 
     */
    @Override
    public String toString() {
        return nodeListWrapper.toString();
    }

    /**
     * Check if the specified object is equal to the current
     * SessionValue.
     * @return true if the specified object is equal to the 
     *		 current SessionValue.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SessionValue) {
            SessionValue other = (SessionValue) obj;
            // Only another SessionValue can be equal; equals and hashCode both delegate to the
            // wrapper, so they agree whenever the wrapper's do.
            return nodeListWrapper.equals(other.nodeListWrapper);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return nodeListWrapper.hashCode();
    }

    public void appendTo(Node parent) {
        nodeListWrapper.appendTo(parent);
    }

    public void replaceNode(Node node) {
        nodeListWrapper.replaceNode(node);
    }
}
