/*
 * Provides a fixed, in-memory HttpServletRequest whose translated path names an SDF, so that
 * server code reading the request can run without a client. Values that would come from a client
 * are constants or empty. Parameters are filled through the two setters, and attributes through
 * setAttribute. The session is either given or a private SynthesizedHttpSession holding the user
 * under the user attribute. Methods that need the container or a request body log an error and
 * throw UnsupportedOperationException, and the asynchronous methods throw IllegalStateException.
 */
package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * An HttpServletRequest built inside the server, for service runs that have no client request
 * (scheduled jobs, logout on session expiry, runs as another user, spooler reaping). It is a GET of
 * the root context by the local host, with no headers and no body, whose translated path is the SDF
 * of the service. Parameters and attributes are kept in maps. Operations needing a real client are
 * unsupported.
 */
public class SynthesizedHttpServletRequest implements HttpServletRequest {
    /**
     * Used both by unsupported(), which logs it, and by the inner session's getServletContext,
     * which only throws it.
     */
    private static final String UNSUPPORTED_MESSAGE = "Operation not supported by a synthesized request";
    private static final String LOCAL_HOST = "localhost";
    private static final String LOCAL_ADDRESS = "127.0.0.1";
    /**
     * This is both the server port and the local port. With the http scheme and HTTP/1.1 protocol,
     * the request reads as plain HTTP on the default port.
     */
    private static final int HTTP_PORT = 80;

    private final HttpSession session;
    private final String pathTranslated;
    /**
     * Parameters sit in a HashMap without synchronisation. Attributes use a ConcurrentHashMap,
     * which rejects null keys and values, so setAttribute turns a null value into a removal.
     */
    private final Map<String, String[]> parameters = new HashMap<>();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /**
     * Null until setCharacterEncoding is called. It is only stored and returned, since there is no
     * body to decode.
     */
    private String characterEncoding;

    /**
     * A request within an existing session.
     *
     * @param session the session of the request
     * @param sdfPath the SDF path, returned as the translated path
     */
    public SynthesizedHttpServletRequest(final HttpSession session, final String sdfPath) {
        // The given session is used as is: getSession returns it whatever the create flag, and its
        // id is reported as the requested session id.
        this.session = session;
        this.pathTranslated = sdfPath;
    }

    /**
     * A request within a new session holding the given user.
     *
     * @param user the user of the request
     * @param sdfPath the SDF path, returned as the translated path
     */
    public SynthesizedHttpServletRequest(final User user, final String sdfPath) {
        // A new session is made on every call, so two requests built for the same user never share
        // session attributes.
        this(new SynthesizedHttpSession(), sdfPath);
        // The user is stored under the user attribute, where code reading the session's user looks
        // for it.
        session.setAttribute("user", user);
    }

    public void setParameter(final String name, final String value) {
        // Replaces any earlier values for the name with a single one. For example,
        // setParameter("a", "x") when a held x and y leaves getParameterValues("a") as just x.
        parameters.put(name, new String[] { value });
    }

    public void setParameters(final Map<String, String[]> parameters) {
        // Merges into the existing parameters, overwriting names already present. The arrays are
        // stored as given, so later changes to them show through.
        this.parameters.putAll(parameters);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Returns rather than throws, so callers write throw unsupported() and the compiler sees that
     * the method ends there. Each call logs an error before the exception propagates.
     */
    private UnsupportedOperationException unsupported() {
        getLog().error(UNSUPPORTED_MESSAGE);
        return new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    //
    // HttpServletRequest
    //

    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public Cookie[] getCookies() {
        return null;
    }

    @Override
    public long getDateHeader(final String name) {
        // -1 is the servlet value for an absent date header. getIntHeader returns the same value
        // for an absent int header.
        return -1;
    }

    @Override
    public String getHeader(final String name) {
        return null;
    }

    @Override
    public Enumeration<String> getHeaders(final String name) {
        return Collections.emptyEnumeration();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.emptyEnumeration();
    }

    @Override
    public int getIntHeader(final String name) {
        return -1;
    }

    @Override
    public String getMethod() {
        // Always GET, in line with having no body and no query string.
        return "GET";
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    @Override
    public String getPathTranslated() {
        return pathTranslated;
    }

    @Override
    public String getContextPath() {
        // A root context that Utils.isVoid rejects gives an empty context path; any other is
        // prefixed with a slash. For example, root context app gives /app, and then a request URI
        // of /app/.
        final String rootContext = Utils.getRootContext();
        return Utils.isVoid(rootContext) ? "" : "/" + rootContext;
    }

    @Override
    public String getQueryString() {
        return null;
    }

    @Override
    public String getRemoteUser() {
        return null;
    }

    @Override
    public boolean isUserInRole(final String role) {
        return false;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public String getRequestedSessionId() {
        // The requested id is the session's own id, which is why isRequestedSessionIdValid can
        // always answer true.
        return session.getId();
    }

    @Override
    public String getRequestURI() {
        // Always the context path followed by a slash, as the request targets the context root.
        // getRequestURL returns this same string.
        return getContextPath() + "/";
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(getRequestURI());
    }

    @Override
    public String getServletPath() {
        return "";
    }

    @Override
    public HttpSession getSession(final boolean create) {
        // The create flag is ignored because the session always exists, so passing false never
        // yields null.
        return session;
    }

    @Override
    public HttpSession getSession() {
        return session;
    }

    @Override
    public String changeSessionId() {
        throw unsupported();
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        return true;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromUrl() {
        // The deprecated Url spelling answers the same as isRequestedSessionIdFromURL, since the
        // id comes from neither a URL nor a cookie.
        return false;
    }

    @Override
    public boolean authenticate(final HttpServletResponse response) {
        throw unsupported();
    }

    @Override
    public void login(final String username, final String password) {
        throw unsupported();
    }

    @Override
    public void logout() {
        throw unsupported();
    }

    @Override
    public Collection<Part> getParts() {
        throw unsupported();
    }

    @Override
    public Part getPart(final String name) {
        throw unsupported();
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(final Class<T> handlerClass) {
        throw unsupported();
    }

    //
    // ServletRequest
    //

    @Override
    public Object getAttribute(final String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        // Enumerates the concurrent map's key set, whose iteration tolerates attributes added or
        // removed during enumeration without throwing.
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setCharacterEncoding(final String env) {
        characterEncoding = env;
    }

    @Override
    public int getContentLength() {
        // -1 marks an unknown length, as there is no body; getContentLengthLong matches it.
        return -1;
    }

    @Override
    public long getContentLengthLong() {
        return -1;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        throw unsupported();
    }

    @Override
    public String getParameter(final String name) {
        final String[] values = parameters.get(name);
        // Returns the first value, or null when the name is absent or maps to an empty array. For
        // example, values x and y give x.
        return values != null && values.length > 0 ? values[0] : null;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(final String name) {
        // Returns the stored array itself rather than a copy, so a caller's changes to it show in
        // later reads.
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // The view is read-only, but it wraps the live map, so it reflects later setParameter
        // calls.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public String getServerName() {
        return LOCAL_HOST;
    }

    @Override
    public int getServerPort() {
        return HTTP_PORT;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        throw unsupported();
    }

    @Override
    public String getRemoteAddr() {
        return LOCAL_ADDRESS;
    }

    @Override
    public String getRemoteHost() {
        return LOCAL_HOST;
    }

    @Override
    public void setAttribute(final String name, final Object o) {
        // As for a servlet request, a null value removes the attribute.
        if (o == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, o);
        }
    }

    @Override
    public void removeAttribute(final String name) {
        attributes.remove(name);
    }

    @Override
    public Locale getLocale() {
        // Uses the JVM default locale since there is no Accept-Language header. getLocales offers
        // only that one locale.
        return Locale.getDefault();
    }

    @Override
    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(final String path) {
        throw unsupported();
    }

    @Override
    public String getRealPath(final String path) {
        throw unsupported();
    }

    @Override
    public int getRemotePort() {
        // -1 because there is no client socket, while the remote address and host report the local
        // machine.
        return -1;
    }

    @Override
    public String getLocalName() {
        return LOCAL_HOST;
    }

    @Override
    public String getLocalAddr() {
        return LOCAL_ADDRESS;
    }

    @Override
    public int getLocalPort() {
        return HTTP_PORT;
    }

    @Override
    public ServletContext getServletContext() {
        throw unsupported();
    }

    @Override
    public AsyncContext startAsync() {
        // IllegalStateException is the servlet API's answer to startAsync when isAsyncSupported is
        // false, which it always is here.
        throw new IllegalStateException("Asynchronous processing is not supported");
    }

    @Override
    public AsyncContext startAsync(final ServletRequest servletRequest, final ServletResponse servletResponse) {
        throw new IllegalStateException("Asynchronous processing is not supported");
    }

    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public AsyncContext getAsyncContext() {
        // Since asynchronous processing can never start, this always throws.
        throw new IllegalStateException("Asynchronous processing was not started");
    }

    @Override
    public DispatcherType getDispatcherType() {
        // Reported as an initial REQUEST dispatch, not as a forward, include or error dispatch.
        return DispatcherType.REQUEST;
    }

    /**
     * The session of a request synthesized for a user: attributes in a map, never expiring.
     */
    private static class SynthesizedHttpSession implements HttpSession {

        /**
         * A random UUID gives each session a distinct id, which the request also reports as its
         * requested session id.
         */
        private final String id = UUID.randomUUID().toString();
        /**
         * Fixed at construction. getLastAccessedTime returns it too, as accesses are not tracked.
         */
        private final long creationTime = System.currentTimeMillis();
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();
        /**
         * -1 means the session never times out. setMaxInactiveInterval only stores the value, and
         * nothing enforces it.
         */
        private int maxInactiveInterval = -1;

        @Override
        public long getCreationTime() {
            return creationTime;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public long getLastAccessedTime() {
            return creationTime;
        }

        @Override
        public ServletContext getServletContext() {
            throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
        }

        @Override
        public void setMaxInactiveInterval(final int interval) {
            maxInactiveInterval = interval;
        }

        @Override
        public int getMaxInactiveInterval() {
            return maxInactiveInterval;
        }

        @Override
        @Deprecated
        public HttpSessionContext getSessionContext() {
            return null;
        }

        @Override
        public Object getAttribute(final String name) {
            return attributes.get(name);
        }

        @Override
        @Deprecated
        public Object getValue(final String name) {
            // The deprecated value methods delegate to the attribute methods, so both APIs read
            // and write one map.
            return getAttribute(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            return Collections.enumeration(attributes.keySet());
        }

        @Override
        @Deprecated
        public String[] getValueNames() {
            return attributes.keySet().toArray(new String[0]);
        }

        @Override
        public void setAttribute(final String name, final Object value) {
            // A null value removes the attribute, since the concurrent map cannot hold nulls.
            if (value == null) {
                attributes.remove(name);
            } else {
                attributes.put(name, value);
            }
        }

        @Override
        @Deprecated
        public void putValue(final String name, final Object value) {
            setAttribute(name, value);
        }

        @Override
        public void removeAttribute(final String name) {
            attributes.remove(name);
        }

        @Override
        @Deprecated
        public void removeValue(final String name) {
            removeAttribute(name);
        }

        @Override
        public void invalidate() {
            // Invalidation only empties the attributes. The id stays the same, and later calls
            // keep working on the emptied session.
            attributes.clear();
        }

        @Override
        public boolean isNew() {
            // Always true, as no client ever joins the session.
            return true;
        }
    }
}
