/*
 * Pair of a grid service uri and its result node, made by GridDataParser.build for parse. GridData
 * reads the result and cites the uri in its error messages.
 */
package com.raldanor.rest.grid;

import org.w3c.dom.Node;

/**
 * The result of a grid service run for a REST operation, with the service that gave it.
 */
public class ServiceData {

    private final String uri;
    private final Node result;

    public ServiceData(final String uri, final Node result) {
        this.uri = uri;
        this.result = result;
    }

    public String getUri() {
        return uri;
    }

    public Node getResult() {
        return result;
    }
}
