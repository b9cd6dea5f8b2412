package com.raldanor.common.utils;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * Provides a class to perform a glob pattern match on a File. It uses a native
 * java.nio.file.PathMatcher internally.
 *
 */
public final class GlobMatcher {

	private GlobMatcher() {
	}

	private static Log getLog() {
		return LogFactory.getLog(GlobMatcher.class);
	}

	/**
	 * Tests whether a file matches a specified glob pattern
	 * 
	 * @param filePath
	 *            The filePath to be tested
	 * @param glob
	 *            the glob pattern
	 * @return true if the file matches the glob pattern
	 */
	public static boolean globMatch(final String filePath, final String glob) {
		// Null or empty input and any failure building the matcher or path give false instead of
		// throwing.
		boolean result = false;
		if (filePath == null || filePath.length() == 0) {
			getLog().debug("null or empty name");
			return result;
		}
		if (glob == null || glob.length() == 0) {
			getLog().debug("null or empty glob expression");
			return result;
		}

		PathMatcher matcher;
		try {
			// Default file-system glob syntax; an invalid pattern is logged as a warning.
			matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
		} catch (final Exception e) {
			getLog().warn("Cannot create the glob matcher", e);
			return result;
		}
		final File f = new File(filePath);
		Path p;
		try {
			p = f.toPath();
		} catch (final Exception e) {
			getLog().warn("Cannot create the path object", e);
			return result;
		}
		// Matches the whole path, and * does not cross directory separators: *.txt does not match
		// dir/a.txt.
		result = matcher.matches(p);
		if (getLog().isDebugEnabled()) {
			getLog().debug("(" + filePath + ") matches (" + glob + "): " + result);
		}
		return result;
	}
}
