/*
 * An exception for internal failures during a web service call. It can also carry the XML output
 * that came back.
 */
package com.raldanor.server.webservices;

/**
 * A failure inside RaldaNor while serving a web service call. The output, when there is one, is
 * the XML RaldaNor answered with.
 */
public class RaldaNorInternalException extends RaldaNorWSExceptionBase {

    private String output;

    public RaldaNorInternalException(final String message) {
        super(message);
    }

    /**
     * Chains to the message-only constructor. When only that constructor is used, output stays
     * null.
     */
    public RaldaNorInternalException(final String message, final String output) {
        this(message);
        this.output = output;
    }

    public String getOutput() {
        return output;
    }
}
