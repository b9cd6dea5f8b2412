/*
 * Checked exception for signature validation failures, with a message and optional cause; it is
 * not a LicenseException.
 */
package com.raldanor.common.license;

public class SignatureValidationException extends Exception {

    public SignatureValidationException(String message) {
        super(message);
    }

    public SignatureValidationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
