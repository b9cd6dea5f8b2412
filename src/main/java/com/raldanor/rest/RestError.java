/*
 * Lombok @Data bean built from an ef:error element. The element's type and service attributes fill
 * the first two fields, and the trimmed texts of its first ef:title and ef:message children fill
 * the others.
 */
package com.raldanor.rest;

import com.raldanor.common.utils.xml.XMLUtils;

import lombok.Data;

import org.w3c.dom.Element;

/**
 * The JSON body of a REST error: its type, the service that reported it, a title and a message.
 */
@Data
public class RestError {

    private String type;
    private String service;
    private String title;
    private String message;

    /**
     * @param error an ef:error of a service result
     * @return the error it reports
     */
    public static RestError of(final Element error) {
        final RestError restError = new RestError();
        // DOM getAttribute returns an empty string for a missing attribute, so type and service
        // are "" when absent, whereas a missing title or message stays null.
        restError.setType(error.getAttribute("type"));
        restError.setService(error.getAttribute("service"));
        restError.setTitle(textOf(error, "ef:title"));
        restError.setMessage(textOf(error, "ef:message"));
        return restError;
    }

    private static String textOf(final Element element, final String tag) {
        final Element child = XMLUtils.getFirstChildElementByTagName(element, tag);
        // getTextContent joins the text of nested elements too, and surrounding whitespace is
        // trimmed.
        return child == null ? null : child.getTextContent().trim();
    }
}
