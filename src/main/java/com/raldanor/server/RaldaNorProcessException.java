/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.raldanor.server;

class RaldaNorProcessException extends RuntimeException {

	RaldaNorProcessException(String message) {
		super(message);
	}

}
