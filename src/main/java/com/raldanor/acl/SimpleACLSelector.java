/*
 * Splits a select pattern into ACL names, each optionally followed by a bracketed argument list,
 * after checking that the whole pattern consists only of such names and separators. A null or
 * invalid pattern yields an empty list.
 */
package com.raldanor.acl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class SimpleACLSelector.
 */
class SimpleACLSelector extends ACLSelector {

    /** The Constant DELIM_CHARS. */
    static final String DELIM_CHARS = ",; \t\n\r\f";

    /** The Constant SINGLE_ACL_MATCHER. */
    static final Pattern SINGLE_ACL_MATCHER = Pattern.compile("[\\w-.]+" //
            + "(?:\\[[\\w-.:,\\s]*\\])?");

    /** The Constant ACL_PATTERN_MATCHER. */
    static final Pattern ACL_PATTERN_MATCHER = Pattern.compile("(?:" //
            + SINGLE_ACL_MATCHER + "[,;\\s]*)+");

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    List<String> select(String pattern) {
        final List<String> aclList = new ArrayList<String>();
        if (pattern != null) {
            getLog().debug("pattern (" + pattern + ")");
            // Splitting happens only after the whole string is validated, so a partly valid
            // pattern yields no names at all.
            if (isValidPattern(pattern)) {
                final Matcher matcher = SINGLE_ACL_MATCHER.matcher(pattern);
                // Separators are not part of a match, so "a, b[x,y]" yields "a" and "b[x,y]",
                // since commas are allowed inside brackets.
                while (matcher.find()) {
                    aclList.add(matcher.group());
                }
            } else {
                getLog().error("Select pattern (" + pattern + ") is not valid");
            }
        }
        return aclList;
    }

    /**
     * @param pattern
     * @return
     */
    private boolean isValidPattern(String pattern) {
        boolean isValid = false;
        final Matcher matcher = ACL_PATTERN_MATCHER.matcher(pattern);
        if (matcher.find()) {
            // The first match must cover the whole string: for "a!b" it matches only "a", length 1
            // against 3, and for " a" it starts after the space, so both are invalid.
            isValid = (matcher.group().length() == pattern.length());
        }
        return isValid;
    }

    /** Render a printable version of this object. */
    @Override
    public String toString() {
        return "SimpleACLSelector";
    }
}
