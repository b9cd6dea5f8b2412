/*
 * Checked UGMException for database failures, with or without the underlying cause; both
 * constructors pass straight to the superclass.
 */
package com.quaronia.usergroupmanager.db.exceptions;

import com.quaronia.usergroupmanager.exceptions.UGMException;

public class DBException extends UGMException {

	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
