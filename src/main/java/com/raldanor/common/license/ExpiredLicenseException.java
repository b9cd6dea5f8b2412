/*
 * Signals an expired license; the two-argument form writes the expiry date, formatted with
 * LicenseUtil.DAY_DATE_FORMAT, into the message and attaches the license.
 */
package com.raldanor.common.license;

import java.util.Date;

/**
 * This Exception is thrown when the component is expired.
 * 
 */
public class ExpiredLicenseException extends StandardLicenseException {

    public ExpiredLicenseException() {
        super("The license expired!");
    }

    public ExpiredLicenseException(Date expirationDate, License license) {
        super(formatMessage(expirationDate), license);
    }

    private static String formatMessage(Date expDate) {
        return String.format("The license expired on (%s)", LicenseUtil.DAY_DATE_FORMAT.format(expDate));
    }
}
