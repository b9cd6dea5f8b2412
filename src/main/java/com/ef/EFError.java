/*
 * Models an ef:error result carrying a type, title, message, secondary message and command, and
 * moves it between several forms. JAXB binds the fields directly, one constructor reads them back
 * from an ef:error DOM element, toElement and toXMLString write them out, and toException turns
 * them into an exception. Blank fields, as judged by EfUtils.isVoid (null, empty or whitespace
 * only), are left out by toElement, toXMLString and toString.
 */
package com.ef;

import com.raldanor.common.strategy.scriptlet.EFErrorException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * With field access JAXB binds the private fields themselves, not the getters; type is written as
 * the id attribute and the other fields become ef-namespaced child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "error", namespace = XMLUtils.EF_NAMESPACE)
public class EFError {

    /** Error type id */
    @XmlAttribute(name = "id")
    private String type;
    /** Error title */
    @XmlElement(name = "title", namespace = XMLUtils.EF_NAMESPACE)
    private String title;
    /** Error message */
    @XmlElement(name = "message", namespace = XMLUtils.EF_NAMESPACE)
    private String message;
    /** Secondary Error message */
    @XmlElement(name = "secondary-message", namespace = XMLUtils.EF_NAMESPACE)
    private String secondaryMessage;
    /** Additional error information */
    @XmlElement(name = "command", namespace = XMLUtils.EF_NAMESPACE)
    private String command;

    /**
     * Left unterminated so toXMLString can finish it either as a self-closing tag or with a body;
     * the ef prefix declared here is what the child tags written there rely on.
     */
    private final static String EF_ERROR_OPEN_TAG = "<ef:error xmlns:ef=\"" + XMLUtils.EF_NAMESPACE + "\"";

    /**
     * No-argument constructor for JAXB to create instances while unmarshalling; it leaves every
     * field null.
     */
    private EFError() {}

    /**
     * Constructs a new EFError object with a given message.
     *
     * @param message The error message
     *
     */
    @Deprecated
    public EFError(String message) {
        // Title and command stay null, so toString yields only the message.
        this(null, message, null);
    }

    /**
     * Constructs a new EFError object from a given exception.
     *
     * @param cause Exception thrown
     *
     */
    public EFError(Throwable cause) {
        // The message is whatever the throwable reports and may be null; the fixed title still
        // keeps the error from counting as empty in isEmpty.
        this("System error", cause.getMessage(), null);
    }

    /**
     * Constructs a new EFError object with a given title.
     *
     * @param title   The error title
     * @param message The error message
     */
    public EFError(String title, String message) {
        this(title, message, null);
    }

    /**
     * Constructs a new EFError object with a given title.
     *
     * @param title   The error title
     * @param message The error message
     * @param command The error command
     */
    public EFError(String title, String message, String command) {
        this.title = title;
        this.message = message;
        this.command = command;
    }

    /**
     * Constructs a new EFError object initialized with given DOM node.
     *
     * @param eferrorNode The ef:error node
     */
    public EFError(Element eferrorNode) {
        // DOM getAttribute returns an empty string, not null, when the attribute is missing, so
        // type is never null on this path.
        this.type = eferrorNode.getAttribute("type");

        Element block;

        // The lookup matches the literal qualified name, so the source must use the ef prefix; it
        // searches all descendants and takes the first in document order.
        block = XMLUtils.getFirstElementByTagName(eferrorNode, "ef:title");
        if (block != null) {
            this.title = block.getTextContent();
        } else {
            // A missing title falls back to a fixed text, so a parsed error always has a title,
            // while the other missing parts stay null.
            this.title = "Session submission failed";
        }

        block = XMLUtils.getFirstElementByTagName(eferrorNode, "ef:message");
        if (block != null) {
            this.message = block.getTextContent();
        } else {
            this.message = null;
        }

        block = XMLUtils.getFirstElementByTagName(eferrorNode, "ef:secondary-message");
        if (block != null) {
            this.secondaryMessage = block.getTextContent();
        } else {
            this.secondaryMessage = null;
        }

        block = XMLUtils.getFirstElementByTagName(eferrorNode, "ef:command");
        if (block != null) {
            this.command = block.getTextContent();
        } else {
            this.command = null;
        }
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    /**
     * @return the secondaryMessage
     */
    public String getSecondaryMessage() {
        return secondaryMessage;
    }

    /**
     * @return the associated DOM Element
     */
    public final Element toElement() {
        // Each call builds a fresh Document whose root is the returned element, so a caller
        // placing it into another tree has to import or adopt it first.
        final Document doc = XMLUtils.emptyDocument();
        final Element error = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:error");
        doc.appendChild(error);

        if (!EfUtils.isVoid(type)) {
            // Written as a plain type attribute, the same name the DOM constructor reads back.
            error.setAttribute("type", type);
        }

        if (!EfUtils.isVoid(title)) {
            final Element element = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:title");
            element.appendChild(doc.createTextNode(title));
            error.appendChild(element);
        }

        if (!EfUtils.isVoid(message)) {
            final Element element = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:message");
            element.appendChild(doc.createTextNode(message));
            error.appendChild(element);
        }

        if (!EfUtils.isVoid(secondaryMessage)) {
            final Element element = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:secondary-message");
            element.appendChild(doc.createTextNode(secondaryMessage));
            error.appendChild(element);
        }

        if (!EfUtils.isVoid(command)) {
            final Element element = doc.createElementNS(XMLUtils.EF_NAMESPACE, "ef:command");
            element.appendChild(doc.createTextNode(command));
            error.appendChild(element);
        }

        return error;
    }

    /** Converts this EFError object to String */
    @Override
    public final String toString() {
        // Title, message and command are joined as "title: message, command"; for example T, M and
        // C give "T: M, C", while a lone command gives ", C". Type and secondary message never
        // appear.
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

    /**
     * Hand-built counterpart of toElement that escapes each text value with the OWASP encoder;
     * unlike toElement it never writes the type.
     */
    public final String toXMLString() {
        StringBuilder sb = new StringBuilder();

        sb.append(EF_ERROR_OPEN_TAG);
        // When all four text fields are blank the result is a single self-closing tag.
        if (isEmpty()) {
            sb.append("/>");
        } else {
            sb.append(">\n");
            if (!EfUtils.isVoid(title)) {
                sb.append("  <ef:title>").append(Encode.forXmlContent(title)).append("</ef:title>\n");
            }
            if (!EfUtils.isVoid(message)) {
                sb.append("  <ef:message>").append(Encode.forXmlContent(message)).append("</ef:message>\n");
            }
            if (!EfUtils.isVoid(secondaryMessage)) {
                sb.append("  <ef:secondary-message>").append(Encode.forXmlContent(secondaryMessage)).append("</ef:secondary-message>\n");
            }
            if (!EfUtils.isVoid(command)) {
                sb.append("  <ef:command>").append(Encode.forXmlContent(command)).append("</ef:command>\n");
            }
            sb.append("</ef:error>");
        }
        return sb.toString();
    }

    private boolean isEmpty() {
        // Type is not checked, so an error carrying only a type still counts as empty.
        if (EfUtils.isVoid(title)
                && EfUtils.isVoid(message)
                && EfUtils.isVoid(secondaryMessage)
                && EfUtils.isVoid(command)) {
            return true;
        }
        return false;
    }

    public EFErrorException toException() {
        // Arguments go in the order title, message, secondary message, command; the type is not
        // carried over.
        return new EFErrorException(
                getTitle(),
                getMessage(),
                getSecondaryMessage(),
                getCommand());
    }

    @Override
    public boolean equals(Object obj) {
        // The ternaries stop comparing after the first mismatch, and StringUtils.equals treats two
        // nulls as equal. Type is not compared, so two errors differing only in type are equal.
        boolean isEquals = obj != null && obj instanceof EFError;

        if (isEquals) {
            final EFError other = (EFError) obj;
            isEquals &= StringUtils.equals(title, other.getTitle());
            isEquals &= isEquals ? StringUtils.equals(message, other.getMessage()) : false;
            isEquals &= isEquals ? StringUtils.equals(secondaryMessage, other.getSecondaryMessage()) : false;
            isEquals &= isEquals ? StringUtils.equals(command, other.getCommand()) : false;
        }

        return isEquals;
    }

}
