/*
 * Returns a plain caller, or one that runs the service as the named user when a username is given.
 */
package com.raldanor.common.utils;

public class ServiceCallerFactory {

    public static ServiceCaller newCaller(final String sdf, final String uri) {
        return new SimpleServiceCaller(sdf, uri);
    }

    public static ServiceCaller newCaller(final String username, final String sdf, final String uri) {
        // A void username gives the plain caller.
        if (Utils.isVoid(username)) {
            return new SimpleServiceCaller(sdf, uri);
        }
        return new AsUserServiceCaller(username, sdf, uri);
    }
}
