/*
 * Checked exception holding the EFError that describes the rejected output; its message is that
 * error's toString, and getEFError hands the error itself back.
 */
package com.ef.grid.jobcache;

import com.ef.EFError;

/**
 * Raised when the output of a grid service is an error or is not GridML.
 */
public class GridParseErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final EFError efError;

	public GridParseErrorException(EFError efError) {
		super(efError.toString());
		this.efError = efError;
	}

	public EFError getEFError() {
		return efError;
	}
}
