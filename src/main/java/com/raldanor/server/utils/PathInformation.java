/*
 * Immutable record of a path and two flags, set once by a package-private constructor; toString
 * reports all three values for logging.
 */
package com.raldanor.server.utils;

public class PathInformation {

    private final String path;
    private final boolean isRedirect;
    private final boolean canBeInlcuded;

    PathInformation(String path, boolean isRedirect, boolean canBeInlcuded) {
	this.path = path;
	this.isRedirect = isRedirect;
	this.canBeInlcuded = canBeInlcuded;
    }

    @Override
    public String toString() {
	return "PathInformation[path=" + path + ", isRedirect=" + isRedirect + ", canBeInlcuded=" + canBeInlcuded + "]";
    }

    public String path() {
	return path;
    }

    public boolean isRedirect() {
	return isRedirect;
    }

    public boolean canBeInlcuded() {
	return canBeInlcuded;
    }

}
