/*
 * Holds the job cache table version the running code expects and compares it with the version
 * stored in the database.
 */
package com.ef.grid.jobcache;

/**
 * Version of the job cache tables: the one the running code needs, stored in JOBCACHE_VERSION when
 * the tables are made.
 */
public final class Version {

	private static final String CURRENT = "1.0";

	private Version() {
	}

	public static String getCurrent() {
		return CURRENT;
	}

	/**
	 * Compares the dotted numbers part by part, a missing part counting as 0.
	 *
	 * @param stored the version stored in the database
	 * @return true if the running code's version is newer than the stored one
	 */
	public static boolean isNewerThan(String stored) {
		final String[] current = CURRENT.split("\\.");
		final String[] other = stored.trim().split("\\.");
		// Runs to the longer length, padding with 0. Stored "0.9" against "1.0" differs at the
		// first part, 1 > 0, so the result is true; "1.0.0" ties every part and gives false.
		for (int i = 0; i < Math.max(current.length, other.length); i++) {
			final int c = i < current.length ? Integer.parseInt(current[i]) : 0;
			final int o = i < other.length ? Integer.parseInt(other[i]) : 0;
			if (c != o) {
				return c > o;
			}
		}
		return false;
	}
}
