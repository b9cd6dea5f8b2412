package com.raldanor.common.license;

/**
 * *
 * Exception thrown when a license file has too many occurrencies for the same
 * license (eg. duplicate declarations)
 *
 */
public class LicenseConflictException extends SevereLicenseException {
    public LicenseConflictException() {
        super("Conflicts in licenses have been found");
    }

    public LicenseConflictException(License license) {
        // Needs a License that has its file. One built with License(Properties) has none, so this
        // line throws NullPointerException.
        super("License with id (" + license.id() + ") from file ("
                + license.getLicenseFile().getPath()
                + ") has multiple entries",
                license);
    }

    public LicenseConflictException(License license1, License license2) {
        // Unlike the single-license form, no license is passed to the superclass.
        super("License with id (" + license1.id() + ") has been defined in file ("
                + license1.getLicenseFile().getPath() + ") and also in file ("
                + license2.getLicenseFile().getPath() + ")");
    }
}
