/*
 * A JobcacheException carrying only a message, so it is caught wherever JobcacheException is.
 */
package com.ef.grid.jobcache;

/**
 * The job cache tables were made by an older version than the running code.
 */
public class VersionException extends JobcacheException {

	public VersionException(String msg) {
		super(msg);
	}
}
