/*
 * Exception that carries a title, a message, and an optional secondary message and command, and
 * can turn itself into a namespaced XML error element. The title and message are fixed when the
 * exception is built. The command and secondary message can be set later, before toEFError reads
 * them. toEFError builds a fresh document on each call and adds one child for each non-void field,
 * in a fixed order.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class EFErrorException
        extends Exception {
    private final String title;
    private String command;
    private String secondaryMessage;

    public EFErrorException(final String title,
                            final String message) {
        this(title, message, null, null);
    }

    public EFErrorException(final String title,
                            final String message,
                            final String secondaryMessage) {
        this(title, message, secondaryMessage, null);
    }

    /**
     * The shorter constructors delegate here and pass null for the fields they omit, so those
     * fields start as null.
     */
    public EFErrorException(final String title,
                            final String message,
                            final String secondaryMessage,
                            final String command) {
        super(message);
        this.title = title;
        this.command = command;
        this.secondaryMessage = secondaryMessage;
    }

    public String getTitle() {
        return title;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setSecondaryMessage(String secondaryMessage) {
        this.secondaryMessage = secondaryMessage;
    }

    public String getSecondaryMessage() {
        return secondaryMessage;
    }

    /**
     * Package-private; returns the root ef:error element of a new document, with every element in
     * the same namespace URI. Children appear in the order title, message, secondary-message,
     * command, each only when Utils.isVoid rejects its value. For example, title "Login" and
     * message "Denied" with nothing else give an element with just ef:title and ef:message.
     */
    Element toEFError() {
        Document doc = XMLUtils.createDocument();
        Element error = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");
        doc.appendChild(error);
        if (!Utils.isVoid(title)) {
            Element child = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
            child.appendChild(doc.createTextNode(title));
            error.appendChild(child);
        }
        // The message is read through Throwable.getMessage, so it is the value passed to super in
        // the constructor.
        if (!Utils.isVoid(getMessage())) {
            Element child = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
            child.appendChild(doc.createTextNode(getMessage()));
            error.appendChild(child);
        }
        if (!Utils.isVoid(secondaryMessage)) {
            Element child = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:secondary-message");
            child.appendChild(doc.createTextNode(secondaryMessage));
            error.appendChild(child);
        }
        if (!Utils.isVoid(command)) {
            Element child = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:command");
            child.appendChild(doc.createTextNode(command));
            error.appendChild(child);
        }
        return error;
    }

}
