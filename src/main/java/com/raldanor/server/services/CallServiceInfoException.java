/*
 * Checked exception thrown when an ef:call-service element is invalid. Its constructors mirror
 * those of Exception.
 */
package com.raldanor.server.services;

public class CallServiceInfoException extends Exception {

    public CallServiceInfoException() {
        super();
    }

    public CallServiceInfoException(String message) {
        super(message);
    }

    public CallServiceInfoException(Throwable cause) {
        super(cause);
    }

    public CallServiceInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}
