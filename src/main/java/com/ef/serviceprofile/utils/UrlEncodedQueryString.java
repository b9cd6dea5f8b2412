/*
 * Parses a form-encoded query string into names mapped to ordered lists of values, keeping the
 * order in which each name first appears. All parsing happens once in parse; afterwards the result
 * is only read through getNames and getValues.
 */
package com.ef.serviceprofile.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a URL-encoded query string (as a browser sends a form: name=value pairs joined
 * by "&amp;", UTF-8), by name in their first order, each with its values in order.
 */
public final class UrlEncodedQueryString {

    private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

    private UrlEncodedQueryString() {
    }

    /**
     * @param query the query string, e.g. "a=1&amp;b=x%20y&amp;a=2"; null or empty gives no parameter
     * @return the parsed query string
     */
    public static UrlEncodedQueryString parse(final CharSequence query) {
        final UrlEncodedQueryString result = new UrlEncodedQueryString();
        if (query != null) {
            // Splitting on "&" before decoding keeps an encoded "%26" inside a value from being
            // taken as a separator.
            for (String pair : query.toString().split("&")) {
                if (!pair.isEmpty()) {
                    // Only the first "=" splits the pair, so "a=b=c" gives name "a" with value
                    // "b=c", and a pair without "=" such as "flag" gets the empty value.
                    final int equals = pair.indexOf('=');
                    final String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                    final String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
                    // A repeated name appends to the same list, e.g. "a=1&a=2" gives a with [1,
                    // 2].
                    result.parameters.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
                }
            }
        }
        return result;
    }

    public Iterator<String> getNames() {
        return parameters.keySet().iterator();
    }

    /**
     * @return the values of the parameter, or null if there is no such parameter
     */
    public List<String> getValues(final String name) {
        return parameters.get(name);
    }

    private static String decode(final String text) {
        // URLDecoder also turns "+" into a space, and it throws IllegalArgumentException on a
        // malformed escape such as "%zz", which ends the whole parse.
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
