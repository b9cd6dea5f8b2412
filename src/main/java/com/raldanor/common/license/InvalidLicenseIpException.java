package com.raldanor.common.license;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * *
 * Exception thrown when a license file has an invalid ip field
 *
 */
public class InvalidLicenseIpException extends StandardLicenseException {

    private String hostAddress;
    private String ip;

    /**
     * Exception gets some 'context' information from the ip or the user just
     * uses the empty ctor
     */
    public InvalidLicenseIpException() {
        super("Invalid License IP field.");
    }

    /**
     * <p>
     * Exception with custom message.
     * </p>
     *
     * @param message
     *            The error message describing the exception
     */
    public InvalidLicenseIpException(String message) {
        super(message);
    }

    /**
     * <p>
     * Exception with custom message and cause.
     * </p>
     *
     * @param message
     *            The error message describing the exception
     * @param cause
     *            The exception that caused this exception
     */
    public InvalidLicenseIpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * <p>
     * Exception with default message and license.
     * </p>
     *
     * @param license
     *            The license that provoked this exception to be thrown
     */
    public InvalidLicenseIpException(License license) {
        this("Invalid License IP field.", license);
        // license is an inherited field. It is set here after the delegated constructor has
        // already passed it to super.
        this.license = license;
    }

    /**
     * <p>
     * Exception with custom message and license.
     * </p>
     *
     * @param message
     *            The error message describing the exception
     * @param license
     *            The license that provoked this exception to be thrown
     */
    public InvalidLicenseIpException(String message, License license) {
        super(message, license);
    }

    /**
     * <p>
     * Exception listing the addresses of this host.
     * </p>
     *
     * @param addresses
     *            The addresses of the host on which the license is installed
     */
    private InvalidLicenseIpException(InetAddress[] addresses) {
        // Private, so it is reached only through the public overloads, which also record the
        // license IP value.
        this("Invalid License IP field. "
                + "None of the IP addresses in license file match "
                + "this host address: " + LicenseUtil.toString(addresses));
        // Kept apart from the message so callers can read the host addresses through
        // getHostAddress.
        this.hostAddress = LicenseUtil.toString(addresses);
    }

    public InvalidLicenseIpException(InetAddress[] addresses, String ip) {
        this(addresses);
        // ip holds the license IP value as text and is returned by getIp.
        this.ip = ip;
    }

    public InvalidLicenseIpException(InetAddress[] addresses,
            byte[] licenseIpRange) {
        // Arrays.toString prints Java's signed bytes, so a byte holding 192 is shown as -64.
        this(addresses, Arrays.toString(licenseIpRange));
    }

    public InvalidLicenseIpException(InetAddress[] addresses,
            String[] licenseIps) {
        // The IP list is rendered in "[a, b]" form.
        this(addresses, Arrays.toString(licenseIps));
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getIp() {
        return ip;
    }
}
