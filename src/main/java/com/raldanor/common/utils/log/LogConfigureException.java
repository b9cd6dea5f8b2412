/*
 * Checked exception for a failed logging setup, carrying the message and, when known, the
 * underlying cause.
 */
package com.raldanor.common.utils.log;

/**
 * A logging configuration could not be set up.
 */
public class LogConfigureException extends Exception {
    private static final long serialVersionUID = 1L;

    public LogConfigureException(String message) {
        super(message);
    }

    public LogConfigureException(String message, Throwable cause) {
        super(message, cause);
    }
}
