package com.raldanor.server.webservices;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Wraps an ef:error element, keeping its title, its message and the document that owns it.
 */
class RaldaNorError {

    /**
     * This method returns the XML document describing this error
     * 
     * @return the error document
     */
    Document document() {
	return document;
    }

    private static final String AUTHENTICATION = "authentication";

    String title() {
	return title;
    }

    String message() {
	return message;
    }

    private final Document document;
    private String title = "UNKNOWN ERROR";
    private String message = "";
    private static final String ERROR_TITLE = "ef:title";
    private static final String ERROR_MESSAGE = "ef:message";

    RaldaNorError(final Element errorTag) {
	// A missing ef:title leaves the title as "", replacing the initial "UNKNOWN ERROR".
	this.title = extractsSubTagText(errorTag, ERROR_TITLE);
	this.message = extractsSubTagText(errorTag, ERROR_MESSAGE);
	this.document = errorTag.getOwnerDocument();
    }

    /**
     * Only the first text child of the first matching descendant is read and trimmed. A missing
     * tag, an empty tag or an element child gives "".
     */
    private String extractsSubTagText(final Element tag, final String subTagName) {
	final NodeList nlsubtag = tag.getElementsByTagName(subTagName);
	if (nlsubtag.getLength() == 0) {
	    return "";
	}
	try {
	    // A null child or a null node value throws here and is caught below.
	    return nlsubtag.item(0).getChildNodes().item(0).getNodeValue().trim();
	} catch (final Exception e) {
	    return "";
	}
    }

    /**
     * This method returns true if the error is of authentication type
     * 
     * @return true if authentication error, false otherwise
     */
    boolean isAuthenticationError() {
	// Case-insensitive substring test, so a title of "Authentication failed" counts as an
	// authentication error.
	return title().toLowerCase().contains(AUTHENTICATION);
    }

}
