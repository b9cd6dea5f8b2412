package com.raldanor.common.service;

/**
 * Exception thrown in case of invalid query on specified attribute.
 */
public class InvalidQueryException extends Exception {

    /**
     * Keeps the underlying failure as the cause.
     */
    public InvalidQueryException(String message, Throwable cause) {
    	super(message, cause);
    }
} // End class InvalidQueryException
