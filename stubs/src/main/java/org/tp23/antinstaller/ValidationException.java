/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller;

/**
 * A refused input value. The message is the validator's message key; the cause carries the format
 * arguments.
 */
public class ValidationException extends InstallException {

    public ValidationException(final String message) {
        super(message);
    }

    public ValidationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ValidationException(final String message, final boolean renderError) {
        super(message, renderError);
    }
}
