package com.raldanor.server.webservices;

/**
 * Base class for all Exceptions coming from RaldaNor Web Services. It
 * provides an unified way of specify the exception's message.
 */
public class RaldaNorWSExceptionBase extends Exception {

	/**
	 * Held separately from Throwable's own message, so it can be replaced through the setter after
	 * construction.
	 */
	private String exceptionMessage;

	/**
	 * Creates a new WS Exception with no message (empty)
	 */
	public RaldaNorWSExceptionBase() {
		super();
		// The no-argument form stores an empty string, not null, so getExceptionMessage() has a
		// value for it.
		setExceptionMessage("");
	}

	/**
	 * Creates a new WS Exception with the given message
	 * 
	 * @param message
	 *            the message (strictly String)
	 */
	public RaldaNorWSExceptionBase(final String message) {
		super(message);
		setExceptionMessage(message);
	}

	/**
	 * Creates a new WS Exception with the given message and the original throwable (cause)
	 * 
	 * @param message
	 *            the message (strictly String)
	 * @param throwable
	 *            the original throwable (cause) 
	 */	
	public RaldaNorWSExceptionBase(final String message, Throwable throwable) {
		super(message, throwable);
		setExceptionMessage(message);
	}
	
	/**
	 * Sets the exception's message
	 * 
	 * @param message
	 *            the message to set
	 */
	public void setExceptionMessage(final String message) {
		// Changes only this field. getMessage() keeps returning the message given to the
		// constructor.
		exceptionMessage = message;
	}

	/**
	 * Getter for the exception's message 
	 * 
	 * @return the exception's message
	 */
	public String getExceptionMessage() {
		return this.exceptionMessage;
	}
}
