package com.raldanor.common.license;

/**
 * LicenseException subtype with no extra state; every constructor only forwards to the matching
 * LicenseException constructor.
 */
public class SystemValidationException extends LicenseException {

    public SystemValidationException() {
        super();
    }
    /**
     * @param msg message string
     */
    public SystemValidationException(String msg) {
        super(msg);
    }
    /**
     * @param msg message string
     * @param throwable throwable instance
     */
    public SystemValidationException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
    /**
     * @param msg message string
     * @param license license instance
     */
    public SystemValidationException(String msg, License license) {
        super(msg, license);
    }
}
