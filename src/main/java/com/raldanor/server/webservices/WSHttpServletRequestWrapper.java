/*
 * Wraps a servlet request for the web-service layer so that the SDF path, the parameters and the
 * session come from the service call instead of the HTTP request. The constructor resolves and
 * validates the SDF path, and rejects it with InvalidSDF. Parameters live in a private table that
 * addParameter and addParameters fill; they fully replace the wrapped request's own parameters.
 * Attachments also get request attributes cid.name.N and cid.filename.N, which map a content id to
 * a parameter name and a file name. A session given to setSession overrides the wrapped request's
 * session.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class WSHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private static final String CID_PREFIX = "cid:";
    private static final String UUID_PREFIX = "uuid:";
    private static final String CID_NAME_PREFIX = "cid.name.";
    private static final String CID_FILENAME_PREFIX = "cid.filename.";

    private final String pathTranslated;
    private final Hashtable<String, String[]> parameters;
    private HttpSession session;

    public WSHttpServletRequestWrapper(HttpServletRequest request, String sdfURL)
            throws RaldaNorInternalException, InvalidSDF {
        super(request);
        pathTranslated = WSUtils.retrievePathSDF(request, sdfURL);
        // A path that could not be resolved, or one whose validation failed or raised an
        // IOException, is rejected.
        if (pathTranslated == null || !isValidSdfPath(pathTranslated)) {
           throw new InvalidSDF(sdfURL);
        }
        // Hashtable refuses null keys and values, so a null parameter name or value array throws
        // NullPointerException when added.
        parameters = new Hashtable<String, String[]>();
    }

    @Override
    public String getPathTranslated() {
        return pathTranslated;
    }
    
    private boolean isValidSdfPath(String sdfPath) {
        boolean isValid = false;
        try {
            isValid = WSUtils.isValidSdfPath(Paths.get(sdfPath));
        } catch (IOException ioe) {
            getLog().error(String.format("Error validating sdf path (%s): %s", 
                                            sdfPath, ioe.getMessage()));
        }
        return isValid;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // Only parameters added through this wrapper are exposed; the wrapped request's own
        // parameters are never consulted.
        return parameters.keys();
    }

    @Override
    public String[] getParameterValues(String key) {
        return parameters.get(key);
    }

    @Override
    public String getParameter(String key) {
        if (parameters.containsKey(key)) {
            // Returns the first registered value, which may be null when addParameter was given a
            // null single value.
            return getParameterValues(key)[0];
        } else {
            return null;
        }
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A read-only view backed by the live table, so later additions show through it.
        return Collections.unmodifiableMap(parameters);
    }

    /**
     * register a parameter
     */
    void addParameter(String name, String value) {
        addParameter(name, new String[] {value});
    }

    void addParameter(String name, String[] values) {
        parameters.put(name, values);
    }

    /*
     * add all the parameters in the register
     */
    void addParameters(OptionValue[] options) {

        // Content ids restart at 0 on each call, so two calls would reuse the same attribute
        // names.
        int nrAttach = 0;

        if (options == null || options.length <= 0) {
            return;
        }

        for (int i = 0; i < options.length; i++) {

            final String[] optValues;
            // A missing or empty value list becomes a single empty string, so the option is still
            // registered.
            if (options[i].getValues() != null
                    && options[i].getValues().length > 0) {
                optValues = options[i].getValues();
            } else {
                optValues = new String[1];
                optValues[0] = "";
            }

            if (options[i].isAttachment()) {
                String optId;

                /*
                 * each attachment value gets its own parameter; multiple
                 * values are numbered with a "_N" suffix
                 */
                for (int j = 0; j < optValues.length; j++) {
                    // For example, attachment "doc" with values a and b yields parameters doc_1
                    // and doc_2, with cid.name.0=doc_1, cid.filename.0=a, cid.name.1=doc_2 and
                    // cid.filename.1=b; a single value keeps the plain id "doc".
                    if (optValues.length > 1) {
                        optId = options[i].getId() + "_" + (j + 1);
                    } else {
                        optId = options[i].getId();
                    }
                    addParameter(optId,optValues[j]);
                    final String cid = "" + (nrAttach++);
                    setAttribute(CID_NAME_PREFIX + cid, optId);
                    setAttribute(
                        CID_FILENAME_PREFIX + cid,
                        optValues[j]);
                 }
            
            } else {
                // A non-attachment option keeps all its values under one name.
                addParameter(options[i].getId(), optValues);
            }

        }
    }

    /*
     * add all the parameters in the register
     */
    void addParameters(String[] paramNames, String[] paramValues,
            String[] paramAttach) {

        if (paramNames == null) {
            return;
        }

        // Missing values become null entries, so each name still registers a one-element array
        // holding null.
        if (paramValues == null) {
            paramValues = new String[paramNames.length];
        }

        if (paramAttach == null) {
            paramAttach = new String[paramNames.length];
        }

        int nrAttach = 0;
        for (int i = 0; i < paramNames.length; i++) {

            addParameter(paramNames[i], paramValues[i]);

            // Guards against an attach array that is shorter than the name array.
            if (i < paramAttach.length && paramAttach[i] != null) {

                String cid = "";
                boolean setAttach = false;

                // A value accepted by Utils.isTrue takes the running counter as its content id,
                // while "cid:" and "uuid:" values supply their own id; any other value is ignored.
                // The counter grows in all three cases, so "cid:abc" followed by "true" yields ids
                // abc and 1.
                if (Utils.isTrue(paramAttach[i])) {
                    cid = "" + nrAttach;
                    setAttach = true;
                } else if (paramAttach[i].startsWith(CID_PREFIX)) {
                    cid = paramAttach[i].substring(CID_PREFIX.length());
                    setAttach = true;
                } else if (paramAttach[i]
                        .startsWith(UUID_PREFIX)) {
                    cid = paramAttach[i].substring(UUID_PREFIX.length());
                    setAttach = true;
                }

                if (setAttach) {
                    nrAttach++;
                    setAttribute(CID_NAME_PREFIX + cid, paramNames[i]);
                    setAttribute(CID_FILENAME_PREFIX + cid, paramValues[i]);
                }
            }

        }
    }

    @Override
    public HttpSession getSession() {
        // Falls back to the wrapped request until setSession has stored a session.
        if (session == null) {
            return super.getSession();
        }
        return session;
    }

    @Override
    public HttpSession getSession(boolean create) {
        if (session == null) {
            return super.getSession(create);
        }
        return session;
    }

    void setSession(HttpSession session) {
        // Null is ignored, so once an override is set it cannot be cleared.
        if (session != null) {
            this.session = session;
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
