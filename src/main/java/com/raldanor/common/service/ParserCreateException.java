package com.raldanor.common.service;

/**
 * Exception thrown in case of error during creation of
 * {@link ServiceParser} objects.
 */
public class ParserCreateException extends java.lang.Exception {

	/**
	 * Constructor.
	 * @param message the message related to this instance of the exception.
	 */
    public ParserCreateException(String message) {
        // Message-only form, with no cause.
        super(message);
    }

	/**
	 * Constructor.
	 * @param throwable the cause of this exception.
	 */
    public ParserCreateException(Throwable throwable) {
        // The detail message becomes the cause's toString when the cause is not null.
        super(throwable);
    }

	/**
	 * Constructor.
	 * @param message the message related to this instance of the exception.
	 * @param throwable the cause of this exception.
	 */
    public ParserCreateException(String message, Throwable throwable) {
        // Keeps both a specific message and the underlying cause.
        super(message, throwable);
    }

} // end class ParserCreateException
