package com.raldanor.common.utils.xml;

/**
 * This Exception is thrown if any problem has happened during the creation of
 * the Document <br>
 * Possible explicative reasons are:
 * <ul>
 * <li>the doc do not exist
 * <li>the doc cannot be accessed
 * <li>the doc cannot be correctly parsed
 * </ul>
 */
public class DocumentCreateException extends Exception {

	/**
	 * Keeps only the message; use the two-argument form to keep the parse or access failure as
	 * cause.
	 */
	public DocumentCreateException(String message) {
		super(message);
	}

	public DocumentCreateException(String message, Throwable cause) {
		super(message, cause);
	}

}
