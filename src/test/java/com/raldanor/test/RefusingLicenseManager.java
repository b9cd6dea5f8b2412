package com.raldanor.test;

import com.raldanor.common.license.LicenseFileNotFoundException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.license.NoSuchLicenseException;
import com.raldanor.common.license.SevereLicenseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Test-only {@link LicenseManager} that stands where the licence components are when the maker's
 * key cannot be loaded: it refuses every licence request and never grants one. Registered
 * components are only recorded.
 */
public class RefusingLicenseManager implements LicenseManager {

    private static final String REFUSED = "No licence behind the check";

    private final Map<String, LicensedComponent> components = new ConcurrentHashMap<String, LicensedComponent>();

    @Override
    public boolean checkToken(HttpServletRequest request) throws NoSuchLicenseException {
        throw new NoSuchLicenseException(REFUSED);
    }

    @Override
    public boolean getToken(HttpServletRequest request) throws NoSuchLicenseException {
        throw new NoSuchLicenseException(REFUSED);
    }

    @Override
    public void checkLicense() throws LicenseFileNotFoundException {
        throw new LicenseFileNotFoundException(REFUSED, new NoSuchLicenseException(REFUSED));
    }

    @Override
    public void checkLicense(String path) throws LicenseFileNotFoundException {
        throw new LicenseFileNotFoundException(REFUSED, new NoSuchLicenseException(REFUSED));
    }

    @Override
    public void checkLicense(String groupId, String component) throws NoSuchLicenseException {
        throw new NoSuchLicenseException(REFUSED);
    }

    @Override
    public void checkLicense(HttpServletRequest request) throws SevereLicenseException {
        throw new SevereLicenseException(REFUSED, new NoSuchLicenseException(REFUSED));
    }

    @Override
    public void register(LicensedComponent component) {
        components.put(component.getId(), component);
    }

    @Override
    public void releaseToken(String sessionId, String licenseId) {
        // it grants no token, so a session never holds one to release
    }

    /** @return the components registered so far, by id */
    public Map<String, LicensedComponent> getComponents() {
        return components;
    }

    @Override
    public Document getStatus() {
        throw new UnsupportedOperationException(REFUSED);
    }

    @Override
    public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
        throw new NoSuchLicenseException(REFUSED);
    }
}
