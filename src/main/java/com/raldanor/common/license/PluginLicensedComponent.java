/*
 * Base for licensed components supplied by plugins: it fixes the id and isPlugin, never inhibits
 * the base licence unless overridden, and treats a request as its own when PluginUtils derives the
 * same plugin id from it.
 */
package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Identifies something that is / should be licensed
 * 
 */

public abstract class PluginLicensedComponent implements LicensedComponent {

    private final String id;

    protected PluginLicensedComponent(String id) {
        this.id = id;
    }

    @Override
    public boolean inhibitsBaseLicense() {
        return false;
    }

    @Override
    public final boolean isPlugin() {
        return true;
    }

    @Override
    public final String getId() {
        return id;
    }

    protected static String getRequestPluginId(HttpServletRequest request) {
        return com.raldanor.common.license.PluginUtils.getPluginIdFromRequest(request);
    }

    @Override
    public boolean isRequested(HttpServletRequest request) {
        return this.id.equals(getRequestPluginId(request));
    }
}
