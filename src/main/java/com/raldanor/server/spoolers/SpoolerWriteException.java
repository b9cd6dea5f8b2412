/*
 * Unchecked exception whose message names the directory that could not be written.
 */
package com.raldanor.server.spoolers;

class SpoolerWriteException extends RuntimeException {
	
	SpoolerWriteException(String path) {
		super(new StringBuilder("Unable to write in [")
				.append(path).append("] directory").toString());
	}	

}
