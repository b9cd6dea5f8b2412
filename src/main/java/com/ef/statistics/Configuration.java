/*
 * Static accessors turn scriptlet environment properties into typed settings for round-robin
 * database storage, graph rendering, a filesystem info script and a license warning. Every call
 * reads the environment afresh, so nothing here is cached and a changed property shows on the next
 * call. The interval and label getters size their lists from the same interval count, but each
 * falls back to its defaults on its own.
 */
package com.ef.statistics;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Admin statistics settings read from the RaldaNor environment, each with a default. A value
 * that does not parse makes Integer.valueOf or Double.valueOf throw NumberFormatException.
 */
public final class Configuration {

	/**
	 * Fallback graph spans used by getGraphTimeIntervals; they pair index by index with the
	 * fallback labels Last 6 Hours, Last Day and Last Week.
	 */
	private static final int GRAPH_INTERVAL_1 = 6;
	private static final int GRAPH_INTERVAL_2 = 24;
	private static final int GRAPH_INTERVAL_3 = 24 * 7;

	/**
	 * Private constructor keeps the class uninstantiable, since all access is static.
	 */
	private Configuration() {

	}

	public static Integer getStep(final ScriptletEnvironment raldanor) {
		return Integer
				.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_STEP", "60"));
	}

	public static Integer getHeartbeat(final ScriptletEnvironment raldanor) {
		return Integer.valueOf(raldanor.getEnvironment()
				.getProperty("ADMIN_RRDB_HEARTBEAT", "120"));
	}

	public static Double getXff(final ScriptletEnvironment raldanor) {
		return Double.valueOf(raldanor.getEnvironment()
				.getProperty("ADMIN_RRDB_ARCHIVES_XFF", "0.5"));
	}

	public static Integer getArchivesRowsNo(final ScriptletEnvironment raldanor) {
		return Integer.valueOf(raldanor.getEnvironment()
				.getProperty("ADMIN_RRDB_ARCHIVES_ROWS", "1440"));
	}

	public static Integer getFirstArchiveSteps(final ScriptletEnvironment raldanor) {
		return Integer.valueOf(raldanor.getEnvironment()
				.getProperty("ADMIN_RRDB_ARCHIVE_1_STEP", "1"));
	}

	public static Integer getSecondArchiveSteps(final ScriptletEnvironment raldanor) {
		return Integer.valueOf(raldanor.getEnvironment()
				.getProperty("ADMIN_RRDB_ARCHIVE_2_STEP", "7"));
	}

	public static Integer getThirdArchiveSteps(final ScriptletEnvironment raldanor) {
		return Integer.valueOf(raldanor.getEnvironment()
				.getProperty("ADMIN_RRDB_ARCHIVE_3_STEP", "30"));
	}

	public static Integer getGraphWidth(final ScriptletEnvironment raldanor) {
		return Integer.valueOf(
				raldanor.getEnvironment().getProperty("ADMIN_RRDB_GRAPH_WIDTH", "270"));
	}

	public static Integer getGraphHeight(final ScriptletEnvironment raldanor) {
		return Integer.valueOf(
				raldanor.getEnvironment().getProperty("ADMIN_RRDB_GRAPH_HEIGHT", "130"));
	}

	public static String getGraphImageExt(final ScriptletEnvironment raldanor) {
		return raldanor.getEnvironment()
				.getProperty("ADMIN_RRDB_GRAPH_IMAGE_EXT", "png");
	}

	public static Integer getGraphTimeIntervalNumber(
			final ScriptletEnvironment raldanor) {
		return Integer.valueOf(raldanor.getEnvironment()
				.getProperty("ADMIN_RRDB_GRAPH_TIME_INTERVAL_NUMBER", "3"));
	}

	public static List<Integer> getGraphTimeIntervals(
			final ScriptletEnvironment raldanor) {
		final List<Integer> timeIntervals = new ArrayList<>();
		// Reads keys _1 through _N inclusive, re-reading the count on every test; with the default
		// 3 it reads INTERVAL_1, _2 and _3. A count of zero or less gives an empty list, which
		// skips the fallback below.
		for (int i = 1; i < getGraphTimeIntervalNumber(raldanor) + 1; i++) {
			timeIntervals.add(Integer.valueOf(raldanor.getEnvironment()
					.getProperty("ADMIN_RRDB_GRAPH_TIME_INTERVAL_" + i, "-1")));
		}
		// A missing key reads as -1, and one such entry discards every configured value. For
		// example, with count 3 and only _1 and _2 set, the result is [6, 24, 168] rather than a
		// partial list.
		if (timeIntervals.contains(Integer.valueOf(-1))) {
			timeIntervals.clear();
			timeIntervals.add(Integer.valueOf(GRAPH_INTERVAL_1));
			timeIntervals.add(Integer.valueOf(GRAPH_INTERVAL_2));
			timeIntervals.add(Integer.valueOf(GRAPH_INTERVAL_3));
		}
		return timeIntervals;
	}

	public static List<String> getGraphTimeIntervalLabels(
			final ScriptletEnvironment raldanor) {
		final List<String> intervalLabels = new ArrayList<>();
		for (int i = 1; i < getGraphTimeIntervalNumber(raldanor) + 1; i++) {
			intervalLabels.add(raldanor.getEnvironment()
					.getProperty("ADMIN_RRDB_GRAPH_TIME_INTERVAL_" + i + "_LABEL", ""));
		}
		// Labels follow the same all-or-nothing rule, yielding three fixed labels whatever the
		// count. With count 4, all intervals set and one label missing, this returns three labels
		// for four intervals.
		if (intervalLabels.contains("")) {
			intervalLabels.clear();
			intervalLabels.add("Last 6 Hours");
			intervalLabels.add("Last Day");
			intervalLabels.add("Last Week");
		}
		return intervalLabels;
	}

	public static String getFsInfoScript(final ScriptletEnvironment raldanor) {
		// The default path comes from expanding EF_ROOT, and the expansion runs even when the
		// property is set, since Java evaluates the argument before the call.
		return raldanor.getEnvironment().getProperty("ADMIN_SCRIPT_FS_INFO",
				raldanor.expand("${EF_ROOT}/plugins/admin/bin/get.fsinfo.sh"));
	}

	public static Integer getLicenseExpirationEarlyWarning(
			final ScriptletEnvironment raldanor) {
		return Integer.valueOf(raldanor.getEnvironment().
				getProperty("ADMIN_LICENSE_EXPIRATION_EARLY_WARNING", "30"));
	}

}
