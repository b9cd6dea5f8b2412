/*
 * Matches a whole string against a regular expression, translating this class's option bits into
 * Pattern flags.
 */
package com.raldanor.common.utils;

import java.util.regex.Pattern;

public class RegexpUtil {
	public static final int MATCH_DEFAULT = 0x0000;
	public static final int MATCH_CASE_INSENSITIVE = 0x0100;
	public static final int MATCH_MULTILINE = 0x1000;
	public static final int MATCH_SINGLELINE = 0x10000;

	private RegexpUtil() {
	}

	public static boolean matchRegexp(final String pattern, final String text, final int options) {
		boolean matched = false;
		if (Utils.isVoid(pattern) || Utils.isVoid(text)) {
			return matched;
		}
		final Pattern p = getCompiledPattern(pattern, options);
		// matches() needs the whole text to match; the pattern is compiled anew on each call.
		return p.matcher(text).matches();
	}

	private static Pattern getCompiledPattern(final String pattern, final int options) {
		return Pattern.compile(pattern, getCompilerOptions(options));
	}

	private static int getCompilerOptions(final int options) {
		// Example: options 0x1100 give UNIX_LINES, CASE_INSENSITIVE and MULTILINE;
		// MATCH_SINGLELINE maps to DOTALL.
		int cOptions = Pattern.UNIX_LINES; // always enabled

		if (hasFlag(options, MATCH_CASE_INSENSITIVE)) {
			cOptions |= Pattern.CASE_INSENSITIVE;
		}

		if (hasFlag(options, MATCH_MULTILINE)) {
			cOptions |= Pattern.MULTILINE;
		}

		if (hasFlag(options, MATCH_SINGLELINE)) {
			cOptions |= Pattern.DOTALL;
		}

		return cOptions;
	}

	private static final boolean hasFlag(final int options, final int flag) {
		if ((options & flag) > 0) {
			return true;
		}
		return false;
	}

}
