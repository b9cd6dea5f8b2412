/*
 * Checked exception carrying only a message, so callers must declare or handle a refused
 * operation.
 */
package com.raldanor.acl;

/**
 * The user is not authorized to perform the requested operation.
 */
public class UnauthorizedOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnauthorizedOperationException(String message) {
        super(message);
    }
}
