package com.raldanor.common.license;

/**
 * Exception to use when a specified license does not exist in the RaldaNor
 * user portal.
 * 
 */

@SuppressWarnings("serial")
public final class NoSuchLicenseException extends StandardLicenseException {

    /**
     * 
     * Creates the exception with the default "No such license" message
     * 
     */

    public NoSuchLicenseException() {
        super("No such license"); //$NON-NLS-1$
    }

    public NoSuchLicenseException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public NoSuchLicenseException(final String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     */

    public NoSuchLicenseException(String message, String licenseId) {
        // E.g. ("Lookup failed", "L1") gives "Lookup failed - No such license (L1)".
        super(message + " - No such license (" + licenseId + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Constructor
     * 
     */

    public NoSuchLicenseException(String product, String release, String component) {
        // E.g. ("P", "R", "C") gives "No such license (P R, C)".
        super("No such license (" + product + " " + release + ", " + component + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
