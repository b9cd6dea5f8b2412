/*
 * Checked root exception of the user group manager; the message and the optional cause go straight
 * to Exception.
 */
package com.quaronia.usergroupmanager.exceptions;

public class UGMException extends Exception {

    private static final long serialVersionUID = 1L;

    public UGMException(String message) {
        super(message);
    }

    public UGMException(String message, Throwable cause) {
        super(message, cause);
    }
}
