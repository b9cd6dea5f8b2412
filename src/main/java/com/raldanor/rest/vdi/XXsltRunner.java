/*
 * Chooses the entity of a VDI REST answer from the result node of a service run, by looking for
 * marker elements in a fixed order. Session lists and connections are mapped to beans by
 * InteractiveSession and Connection; success results go to RestResponse.
 */
package com.raldanor.rest.vdi;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs an interactive-session service for a VDI REST operation and answers with the entity its
 * output holds: the sessions of an ef:list-spoolers, the {@link Connection} of an ef:connection,
 * the {@link RestResponse} of an ef:success, else the text of the output (a connection file).
 */
public abstract class XXsltRunner extends AbstractResponseBuilder {

    @Override
    protected Object buildEntity(final Node result) {
        // The order of the checks matters. A result holding both an ef:list-spoolers and an
        // ef:connection answers with the session list, and ef:success is tested only when neither
        // is present.
        final Element sessions = XMLUtils.getFirstElementByTagName(result, "ef:list-spoolers");
        if (sessions != null) {
            return InteractiveSession.asList(sessions);
        }
        final Element connection = XMLUtils.getFirstElementByTagName(result, "ef:connection");
        if (connection != null) {
            return Connection.of(connection);
        }
        if (XMLUtils.getFirstElementByTagName(result, "ef:success") != null) {
            return RestResponse.buildResponse(result);
        }
        // Any other result is answered with the text of its ef:output, such as the content of a
        // connection file.
        return XMLUtils.getFirstElementByTagName(result, "ef:output").getTextContent();
    }
}
