/*
 * Lombok bean for a successful operation. buildResponse fills it from a service result: the
 * service is the uri of ef:output, and the message is the best text found among ef:success and
 * ef:output.
 */
package com.raldanor.rest;

import com.raldanor.common.utils.xml.XMLUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The JSON body of a REST operation that succeeded: the service that ran and its message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestResponse {

    private String service;
    private String message;

    /**
     * @param result the result of a service run
     * @return the service (the uri of its output) with the message of its ef:success, or else the
     *         text of its output
     */
    public static RestResponse buildResponse(final Node result) {
        final Element output = XMLUtils.getFirstElementByTagName(result, "ef:output");
        final Element success = XMLUtils.getFirstElementByTagName(result, "ef:success");
        final Element message = success == null ? null : XMLUtils.getFirstChildElementByTagName(success, "ef:message");
        // Text is taken in this order: the ef:message of ef:success, else the whole text of
        // ef:success, else the text of ef:output. A result with neither element gives a null
        // message.
        final Node text = message != null ? message : (success != null ? success : output);
        // service is null when there is no ef:output, and "" when ef:output has no uri attribute.
        return new RestResponse(output == null ? null : output.getAttribute("uri"),
                text == null ? null : text.getTextContent().trim());
    }
}
