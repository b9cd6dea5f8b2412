package com.raldanor.common.license;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The class represents the Table of all the current Licenses.
 */
public class LicenseTable {

    /**
     * the map containing License objects, which is a collection where each element is retrieved
     * by his id
     */
    private final Map<String, License> licenses = new HashMap<String, License>();

    /**
     * Put a new license.
     *
     * @param license
     *            the license to add
     * @throws LicenseConflictException
     *             if a license with the same id already exists
     */
    void put(final License license) throws LicenseConflictException {

        // Ids are unique. A duplicate is rejected, the stored license stays in place, and the
        // exception carries both the existing and the new license.
        if (licenses.containsKey(license.id())) {
            throw new LicenseConflictException(licenses.get(license.id()),
                    license);
        } else {
            licenses.put(license.id(), license);
        }
    }

    /**
     * Remove a license.
     * @param licenseId
     *            the id of the license to remove
     * @return the license removed or null
     */
    License remove(final String licenseId) {
        // Unlike get, an unknown id gives null here instead of an exception.
        return licenses.remove(licenseId);
    }

    /**
     * Get the license by id.
     * @param licenseId
     *            the id of the license to retrieve
     * @return the license with the desired id
     * @throws NoSuchLicenseException
     *             if the required license does not exist
     */
    License get(final String licenseId) throws NoSuchLicenseException {

        final License lic = licenses.get(licenseId);
        if (lic == null) {
            throw new NoSuchLicenseException("No such license (" + licenseId
                    + ")");
        }

        return lic;
    }

    /**
     * Get all the current licenses in a iterator.
     * @return the iterator
     */
    Iterator<License> iterator() {
        // This iterates the map's live values in no fixed order. Calling put or remove on the
        // table during iteration may throw ConcurrentModificationException.
        return licenses.values().iterator();
    }

    /**
     * Get all the current licenses
     * @return the array of License
     */
    License[] toArray() {
        // The array is a snapshot in no fixed order. Later put or remove calls do not change it.
        return licenses.values().toArray(new License[licenses.values().size()]);
    }
}
