/*
 * Upload service descriptor read from an XML element. It takes the uri attribute, uses the sdf
 * attribute as path, and compiles one pattern from the text of each mfu:regex descendant.
 */
package com.raldanor.server.upload;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Service {

    private final String uri;
    private final String path;

    private final Set<Pattern> patterns = new HashSet<Pattern>();

    private Service(String uri, String path, NodeList regexs) {
        this.uri = uri;
        this.path = path;
        final int length = regexs.getLength();
        for (int i = 0; i < length; i++) {
            // A malformed regex throws PatternSyntaxException here, so the element fails to load.
            patterns.add(Pattern.compile(regexs.item(i).getTextContent()));
        }
    }

    public String getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public boolean matches(String expr) {
        for (Pattern pattern : patterns) {
            // matches() requires the whole expression to match, not just a substring.
            if (pattern.matcher(expr).matches()) {
                return true;
            }
        }
        // With no patterns configured, every expression is accepted.
        return patterns.isEmpty();
    }

    static Service newService(Element el) {
        return new Service(el.getAttribute("uri"), el.getAttribute("sdf"),
                el.getElementsByTagName("mfu:regex"));
    }

    @Override
    public String toString() {
        return String.format("Service uri (%s), SDF (%s)", getUri(), getPath());
    }
}
