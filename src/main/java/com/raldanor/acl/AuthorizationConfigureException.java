/*
 * Checked exception for authorization configuration failures, built from a message, a cause, or
 * both.
 */
package com.raldanor.acl;

public class AuthorizationConfigureException extends Exception {
    public AuthorizationConfigureException(final String message) {
        super(message);
    }

    /**
     * The detail message comes from the cause's toString, or stays null when the cause is null.
     */
    public AuthorizationConfigureException(final Throwable throwable) {
        super(throwable);
    }

    public AuthorizationConfigureException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
