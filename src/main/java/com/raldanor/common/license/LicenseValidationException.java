/*
 * Exception type for signature validation failures; its constructors pass a message, optionally
 * with the affected License or a cause, straight to LicenseException.
 */
package com.raldanor.common.license;

/**
 * Base class for signed validation exceptions
 * 
 */

@SuppressWarnings("serial")
public class LicenseValidationException extends LicenseException {

    public LicenseValidationException(String message) {
        super(message);
    }

    public LicenseValidationException(String message, License license) {
        super(message, license);
    }

    public LicenseValidationException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
