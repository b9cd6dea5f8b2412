/*
 * Checked exception whose message GridDataParser.build logs and returns in a 400 "Grid Error"
 * body; GridData throws it when the result lacks the host or job asked for.
 */
package com.raldanor.rest.grid;

/**
 * A grid service result that cannot be turned into the answer of a REST operation.
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestException(final String message) {
        super(message);
    }
}
