/*
 * Checked exception carrying the service's error text as its message, so callers must catch or
 * declare it.
 */
package com.ef.interactive.utils;

import org.w3c.dom.Element;

/**
 * Raised when a service called for an interactive session answers with an error.
 */
public class ExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param output  the output of the service
     * @param message the error of the service
     */
    public ExecuteException(Element output, String message) {
        super(message);
    }
}
