/*
 * Unchecked, so setup code can throw it without declaring it; it always carries a cause along with
 * the message.
 */
package com.quaronia.usergroupmanager.exceptions;

/**
 * Thrown when a user group manager cannot be set up, for example when its database cannot be
 * reached.
 */
public class UGMInitializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UGMInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
