package com.ef;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The fields are package-private, so other classes in com.ef can change them after construction.
 */
public class EFSuccess {

    String title;
    String message;
    String command;

    public EFSuccess(String message) {
        this(null, message, null);
    }

    /**
     * Constructs a new EFSuccess object with a given title.
     *
     * @param title   The success title
     * @param message The success message
     */
    public EFSuccess(String title, String message) {
        this(title, message, null);
    }

    /**
     * Constructs a new EFSuccess object with a given title.
     *
     * @param title   The success title
     * @param message The success message
     * @param command The success command
     */
    public EFSuccess(String title, String message, String command) {
        this.title = title;
        this.message = message;
        this.command = command;
    }

    /**
     * Constructs a new EFSuccess object initialized with a given DOM node.
     *
     * @param node The ef:success <strong>Node</strong>
     */
    public EFSuccess(Element node) {
        // Absent children leave fields null. Unlike EFError there is no default title, and no type
        // or secondary message is read.
        Element block;

        // Matched by qualified name at any depth, so the first "ef:title" in document order wins,
        // even a nested one.
        block = XMLUtils.getFirstElementByTagName(node, "ef:title");
        if (block != null) {
            this.title = block.getTextContent();
        }

        block = XMLUtils.getFirstElementByTagName(node, "ef:message");
        if (block != null) {
            this.message = block.getTextContent();
        }

        block = XMLUtils.getFirstElementByTagName(node, "ef:command");
        if (block != null) {
            this.command = block.getTextContent();
        }
    }

    /**
     * @return the associated DOM <strong>Element</strong>
     */
    public Element toElement() {
        // Each call creates a new document, and the returned element is its root. Blank fields are
        // left out.
        final Document doc = XMLUtils.emptyDocument();
        final Element success = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:success");
        doc.appendChild(success);

        if (!EfUtils.isVoid(title)) {
            final Element element = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:title");
            element.appendChild(doc.createTextNode(title));
            success.appendChild(element);
        }

        if (!EfUtils.isVoid(message)) {
            final Element element = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:message");
            element.appendChild(doc.createTextNode(message));
            success.appendChild(element);
        }

        if (!EfUtils.isVoid(command)) {
            final Element element = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:command");
            element.appendChild(doc.createTextNode(command));
            success.appendChild(element);
        }

        return success;
    }

    /** Converts this EFSuccess object to String */
    @Override
    public String toString() {
        // Same format as EFError: title "T", message "M", command "C" gives "T: M, C".
        String result = "";

        if (!EfUtils.isVoid(title)) {
            result += title + ": ";
        }

        if (!EfUtils.isVoid(message)) {
            result += message;
        }

        if (!EfUtils.isVoid(command)) {
            result += ", " + command;
        }

        return result;
    }
}
