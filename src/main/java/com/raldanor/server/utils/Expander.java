package com.raldanor.server.utils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Expander implements Serializable {

    private static final long serialVersionUID = -2229337918353092460L;

    /**
     * Constant representing the maximum number of recursive loops
     */
    private static final int MAX_DEPTH = 10;
    /**
     * {@link Pattern} to find variable names
     */
    private final Pattern pattern = Pattern.compile("\\$\\{([^}]+)\\}");
    /**
     * The number of recursion loops currently executing
     */
    private int depth = 0;

    /**
     * Scans through text and expands all embedded variable references
     * 
     * @param s
     *            text with placeholders up to be interpolated
     * @param propertySource
     *            {@link PropertySource} to use for retrieval of property values
     * @return the interpolated string
     */
    public String expand(String s, PropertySource propertySource) {
	// Null input gives null. A string with no ${...} references comes back as an equal copy.
	if (s == null) {
	    return null;
	}
	final StringBuffer sb = new StringBuffer();
	final Matcher matcher = pattern.matcher(s);
	while (matcher.find()) {
	    final String variableName = matcher.group(1);
	    String value = null;
	    // The counter only takes effect when getProperty calls back into expand on this same
	    // instance. Past MAX_DEPTH nested levels, the lookup is skipped and the reference expands
	    // to empty.
	    if (depth++ < MAX_DEPTH) {
		value = propertySource.getProperty(variableName);
	    }
	    depth--;
	    // Unresolved variables are removed from the text rather than left as ${name}.
	    if (value == null) {
		value = "";
	    }
	    // '$' and '\' are escaped so appendReplacement copies them literally instead of reading them
	    // as group references or escapes.
	    matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
	}
	matcher.appendTail(sb);
	return sb.toString();
    }

}
