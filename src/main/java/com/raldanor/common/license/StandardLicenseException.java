package com.raldanor.common.license;

/**
 * LicenseException subtype with no extra state of its own; callers tell it apart from the severe
 * variant only by its type.
 */
public class StandardLicenseException extends LicenseException {

    public StandardLicenseException() {
    }

    /**
     * @param msg message string
     */
    public StandardLicenseException(String msg) {
        super(msg);
    }

    /**
     * @param msg message string
     * @param throwable throwable instance
     */
    public StandardLicenseException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * @param msg message string
     * @param license license instance
     */
    public StandardLicenseException(String msg, License license) {
        super(msg, license);
    }
}
