/*
 * Checked exception carrying a message and, if one is given, the underlying cause.
 */
package com.raldanor.server.processor.commands;

/**
 * Thrown when a post-processor command cannot carry out its action.
 */
public class CommandExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandExecutionException(final String message) {
        super(message);
    }

    public CommandExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
