package com.raldanor.common.license;

/**
 * *
 * Exception thrown when a software license is invalid.
 *
 */
public final class InvalidLicenseException extends StandardLicenseException {
    public InvalidLicenseException() {
        // Delegates so the no-argument form carries the default message.
        this("Invalid software license");
    }

    public InvalidLicenseException(String msg) {
        super(msg);
    }

    public InvalidLicenseException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * Exception gets some 'context' information from the license object, if
     * available
     *
     * @param license
     *            the license object used when this exception was thrown
     */
    public InvalidLicenseException(License license) {
        // Same default text as the no-argument form. The license is handed to the superclass as
        // context.
        super("Invalid software license", license);
    }

    public InvalidLicenseException(String msg, License license) {
        super(msg, license);
    }
}
