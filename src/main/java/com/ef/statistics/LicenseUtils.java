/*
 * Reads the component attribute of an ef:license element; the class holds only static helpers and
 * its private constructor prevents instances.
 */
package com.ef.statistics;

import org.w3c.dom.Element;

/**
 * Helpers for the ef:license elements of the licence status.
 */
public final class LicenseUtils {

    private LicenseUtils() {
        //Doing nothing
    }

    /**
     * The licensed component that names a licence's resources, e.g. "EF Base".
     */
    public static String createComponentStr(Element licenseElem) {
        return licenseElem.getAttribute("component");
    }
}
