/*
 * Licence exception raised when no licence token can be granted, built from a default text, a
 * custom message with optional cause, or a License.
 */
package com.raldanor.common.license;

/**
 * Thrown when no license token is available.
 * 
 */

@SuppressWarnings("serial")
public class NoTokenAvailableException extends SevereLicenseException {

    /**
     * Constructor
     * 
     */

    public NoTokenAvailableException() {
        super("No license tokens available"); //$NON-NLS-1$
    }

    /**
     * Constructor
     * 
     */

    public NoTokenAvailableException(License license) {
        // The message names the licence id and its total units, and the License itself is passed
        // on to the superclass.
        super("No available tokens for license id (" + license.id() + ") - Total tokens (" //$NON-NLS-1$ //$NON-NLS-2$
                + license.getUnits() + ")", //$NON-NLS-1$
                license);
    }

    /**
     * Constructor
     * 
     */

    public NoTokenAvailableException(String message) {
        super(message);
    }

    public NoTokenAvailableException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
