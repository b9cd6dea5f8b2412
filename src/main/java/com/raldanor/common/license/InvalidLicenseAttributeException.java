package com.raldanor.common.license;

/**
 * *
 * Exception thrown when a license file has an invalid attribute
 *
 */
public class InvalidLicenseAttributeException extends StandardLicenseException {
    /**
     * Exception gets some 'context' information from the attribute or the user
     * just uses the empty ctor
     */
    public InvalidLicenseAttributeException() {
        super("Invalid License attribute.");
    }

    /**
     * The argument is placed inside parentheses after the fixed prefix, exactly as given.
     */
    public InvalidLicenseAttributeException(String attribute) {
        super("Invalid License attribute (" + attribute + ")");
    }
}
