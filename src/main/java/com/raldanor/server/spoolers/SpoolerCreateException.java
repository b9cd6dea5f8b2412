package com.raldanor.server.spoolers;

import java.io.File;

/**
 * Unchecked exception signalling that a spooler directory, or one of its
 * parents, could not be created.
 */
public class SpoolerCreateException extends RuntimeException {

    /**
     * The message names the directory and covers a failure at any level of the path, since parents
     * are created too.
     */
    SpoolerCreateException(File directory) {
        super(new StringBuilder("Unable to create [").append(directory)
                .append("] directory or one of its parents").toString());
    }
    
    SpoolerCreateException(String message) {
        super(message);
    }

}
