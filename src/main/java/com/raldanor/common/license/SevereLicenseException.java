/*
 * Subtype of LicenseException with the same four constructor shapes and no added state, so
 * handlers can catch it apart from other license failures.
 */
package com.raldanor.common.license;

public class SevereLicenseException extends LicenseException {

    public SevereLicenseException() {
    }
    
    public SevereLicenseException(String msg) {
        super(msg);
    }

    public SevereLicenseException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public SevereLicenseException(String msg, License license) {
        super(msg, license);
    }
}
