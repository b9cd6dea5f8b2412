/*
 * Works out who a client is for the operating-system login, either from the Common Name in the
 * client's X.509 certificate or, when the ".userCertificate" class property is off, from the
 * request the way the parent class does. That one property switch is checked separately in
 * getUsername, parseCredentials and getClientCredentials, so all three always pick the same mode
 * for a given configuration. In certificate mode no password is parsed, and the credential list
 * passed on holds only the username taken from the certificate. A failed lookup leaves the
 * username empty and marks the service as an error.
 */
package com.raldanor.server.authorization.certificate;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.os.FlexibleOperatingSystemAuthorizationService;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

/**
 * The <code>CertificateAuthorizationService</code>
 *
 */
public class CertificateAuthorizationService extends FlexibleOperatingSystemAuthorizationService {

    private static final long serialVersionUID = 1L;

    /**
     * Class property suffix enabling the username to be taken from the client certificate
     */
    static final String USER_CERTIFICATE = ".userCertificate";

    /**
     * Error document returned when no certificate authentication is required by the Web Server
     */
    private static final String DEFAULT_LOGIN =
        "<ef:error xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n" +
        "  <ef:title>Certificate Authentication Error</ef:title>\n" +
        "  <ef:message>The Web Server should require Certificate Authentication!</ef:message>\n" +
        "</ef:error>";

    /**
     * The <code>CertificateAuthorizationService</code> constructor.
     * 
     * @param name
     *            the authorityName of the <code>AuthorizationService</code>
     */
    public CertificateAuthorizationService(String name) {
        super(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raldanor.server.authorization.AbstractAuthorizationService#createDefaultLogin()
     */
    @Override
    protected String createDefaultLogin() {
        // The default login content is this error document rather than a form.
        return (DEFAULT_LOGIN);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.authorization.os.OperatingSystemAuthorizationService#getUsername(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected String getUsername(HttpServletRequest request) {
        // Starting empty means any failure below leaves the username void, which sends the code
        // into the error block.
        String username = "";
        if (Utils.isTrue(getClassProperty(USER_CERTIFICATE))) {
            X509Certificate[] certificates = (X509Certificate[])
                request.getAttribute("javax.servlet.request.X509Certificate");
            // Declared outside the try so the error logs can show the DN; it stays empty if the
            // certificate could not be read.
            String dn = "";
            try {
                // Element 0 is the client's own certificate. A request without certificates (null)
                // or an empty array is caught below.
                dn = certificates[0].getSubjectX500Principal().getName();
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Found DN from client certificate (%s)", dn));
                }
                // A malformed DN makes this throw InvalidNameException, which is logged and leaves
                // the username empty.
                LdapName ln = new LdapName(dn);
                // getRdns lists RDNs from right to left and the loop never stops early, so if a DN
                // holds more than one CN, the leftmost one wins; for "CN=alice,OU=Staff,O=Example"
                // the result is "alice".
                for (Rdn rdn : ln.getRdns()) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(String.format("Found RDN from client certificate with type (%s) and value (%s)", rdn.getType(), rdn.getValue()));
                    }
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        username = rdn.getValue().toString();
                    }
                }
            } catch (InvalidNameException ine) {
                getLog().error(String.format("Unable to parse a valid DN from certificate, it was (%s)", dn), ine);
            } catch (NullPointerException | IndexOutOfBoundsException ioobe) {
                getLog().error("No client certificate found", ioobe);
            }
            // If an error occurred, we need to print a DENY
            if (Utils.isVoid(username)) {
                // The error flag and message are set here even though a value is still returned,
                // so callers must check the error state and not just the returned string.
                setError(true);
                addErrorMessage("Username from Certificate is empty", "");
                getLog().error(String.format("Unable to get username from certificate with DN (%s)", dn));
            }
            
            getLog().info(String.format("Found username (%s) from client certificate", username));
        }
        else {
            username = super.getUsername(request);
            getLog().info(String.format("Found username (%s) from request parameter", username));
        }
        return (username);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.authorization.os.OperatingSystemAuthorizationService#parseCredentials()
     */
    @Override
    protected void parseCredentials() {
        // In certificate mode there is no password to read from the request, so parsing is skipped
        // entirely.
        if (!Utils.isTrue(getClassProperty(USER_CERTIFICATE))) {
            super.parseCredentials();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.authorization.os.OperatingSystemAuthorizationService#getClientCredentials(java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected List<String> getClientCredentials(String username, HttpServletRequest request) {
        List<String> credentialList = new ArrayList<String>();
        if (Utils.isTrue(getClassProperty(USER_CERTIFICATE))) {
            // The certificate stands in for a password, so the list is just the username, e.g.
            // ["alice"].
            credentialList.add(username);
        }       
        else {
            credentialList = super.getClientCredentials(username, request);
        }
        return credentialList;
    }
}
