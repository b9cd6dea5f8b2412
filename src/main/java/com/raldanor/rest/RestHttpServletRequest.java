/*
 * Wraps the servlet request so REST code can add parameters and replace the content type before
 * services read them. Each getter first consults the value set on the wrapper and falls back to
 * the wrapped request. The translated path falls back in three steps: the value set, then the
 * descriptor RestUtils maps the path info to, then the container's own value.
 */
package com.raldanor.rest;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A REST request as the services it runs see it: parameters can be added to those of the request,
 * its content type can be replaced, and its translated path is the descriptor of the REST area its
 * path names (see {@link RestUtils#getPathTranslatedFor(String)}) unless one is set.
 */
public class RestHttpServletRequest extends HttpServletRequestWrapper {

    /**
     * Holds only the added parameters; the wrapped request's parameters are never copied in here.
     */
    private final Map<String, String[]> parameters = new HashMap<>();
    private String contentType;
    private String pathTranslated;

    public RestHttpServletRequest(final HttpServletRequest request) {
        super(request);
    }

    /**
     * Adds a parameter, replacing any request parameter of that name.
     */
    public void addParameter(final String name, final String value) {
        // Adding the same name again keeps only the last value; an added parameter always has
        // exactly one value.
        parameters.put(name, new String[] { value });
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public void setPathTranslated(final String pathTranslated) {
        this.pathTranslated = pathTranslated;
    }

    @Override
    public String getContentType() {
        // Setting the content type back to null restores the wrapped request's value.
        return contentType != null ? contentType : super.getContentType();
    }

    @Override
    public String getPathTranslated() {
        if (pathTranslated != null) {
            return pathTranslated;
        }
        // Recomputed from getPathInfo on every call, with no caching.
        final String descriptor = RestUtils.getPathTranslatedFor(getPathInfo());
        return descriptor != null ? descriptor : super.getPathTranslated();
    }

    @Override
    public String getParameter(final String name) {
        final String[] values = parameters.get(name);
        // An added parameter hides every value the request had for that name.
        return values != null ? values[0] : super.getParameter(name);
    }

    @Override
    public String[] getParameterValues(final String name) {
        final String[] values = parameters.get(name);
        return values != null ? values : super.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Copied because the servlet parameter map is immutable. putAll lets added entries
        // override request entries of the same name, and changes made to the returned map never
        // reach the request.
        final Map<String, String[]> map = new HashMap<>(super.getParameterMap());
        map.putAll(parameters);
        return map;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // Built from the merged map, so a name that is both added and in the request is listed
        // once.
        return Collections.enumeration(getParameterMap().keySet());
    }
}
