package com.raldanor.common.service;

/**
 * An exception thrown to indicate an sdf parsing error.
 *
 */
public class SdfParsingException extends Exception {

    public SdfParsingException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying parser error as the cause.
     */
    public SdfParsingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
