package com.raldanor.common.license;

import com.raldanor.common.utils.Version;

/**
 * *
 * Exception thrown when a license products version attribute does not match the
 * running version
 *
 */
public class InvalidLicenseVersionException extends StandardLicenseException {
    /** The value expected */
    private String expected;
    /** The value found */
    private String actual;

    /**
     * Exception gets some 'context' information from the license object or the
     * user just uses the empty ctor
     */
    public InvalidLicenseVersionException() {
        // The message names the product and the running release.
        super("Invalid License for this product version ("
                + LicenseConstants.PRODUCT + ", " + Version.RELEASE + ")");
    }

    public InvalidLicenseVersionException(String msg) {
        super(msg);
    }

    public InvalidLicenseVersionException(String msg, License license) {
        super(msg, license);
    }

    public String getExpected() {
        return expected;
    }

    /**
     * The setters are package-private, so only this package fills in expected and actual. Both
     * stay null otherwise.
     */
    void setExpected(String val) {
        expected = val;
    }

    public String getActual() {
        return actual;
    }

    void setActual(String val) {
        actual = val;
    }
}
