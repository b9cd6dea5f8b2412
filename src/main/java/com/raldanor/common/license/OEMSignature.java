/*
 * Reads the component, vendor and signature attributes of an XML element into a read-only value
 * object; LicenseValidator uses the component and vendor in the signed bytes and the signature as
 * the Base64 value to verify.
 */
package com.raldanor.common.license;

import org.w3c.dom.Element;

/**
 * 
 * OEM Signature XML Object
 */

public class OEMSignature {

    /* XML schema attributes */

    private static final String COMPONENT = "component"; //$NON-NLS-1$
    private static final String VENDOR = "vendor"; //$NON-NLS-1$
    private static final String SIGNATURE = "signature"; //$NON-NLS-1$

    private String itsComponent;
    private String itsVendor;
    private String itsSignature;

    OEMSignature(Element element) {
        // Each of the three attributes must be present, or construction fails with
        // IllegalArgumentException; a present but empty attribute is accepted.
        if (!element.hasAttribute(COMPONENT)) {
            throw new IllegalArgumentException("Missing component attribute"); //$NON-NLS-1$
        }
        if (!element.hasAttribute(VENDOR)) {
            throw new IllegalArgumentException("Missing vendor attribute"); //$NON-NLS-1$
        }
        if (!element.hasAttribute(SIGNATURE)) {
            throw new IllegalArgumentException("Missing signature attribute"); //$NON-NLS-1$
        }

        itsComponent = element.getAttribute(COMPONENT);
        itsVendor = element.getAttribute(VENDOR);
        itsSignature = element.getAttribute(SIGNATURE);
    }

    public String component() {
        return itsComponent;
    }

    public String vendor() {
        return itsVendor;
    }

    public String signature() {
        return itsSignature;
    }

    @Override
    public String toString() {
        // The signature value is left out of this text, which LicenseValidator writes to its debug
        // log.
        return "OEMSignature[" + COMPONENT + "=" + component() + ", "
                + VENDOR + "=" + vendor() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
