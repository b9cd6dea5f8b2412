/*
 * Checked license exception for a document that fails validation, with message-only,
 * license-attached and cause-chaining constructors.
 */
package com.raldanor.common.license;

public class DocumentValidationException extends LicenseException {

    public DocumentValidationException(String message) {
        super(message);
    }

    public DocumentValidationException(String message, License license) {
        super(message, license);
    }

    public DocumentValidationException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
