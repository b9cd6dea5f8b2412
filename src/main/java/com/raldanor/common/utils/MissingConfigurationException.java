/*
 * Checked exception with only a message, so callers must handle a missing setting.
 */
package com.raldanor.common.utils;

/**
 * A configuration value the program needs is not set.
 */
public class MissingConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingConfigurationException(String message) {
        super(message);
    }
}
