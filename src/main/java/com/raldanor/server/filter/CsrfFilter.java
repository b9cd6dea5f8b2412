/*
 * Rejects cross-site requests by comparing the scheme, host and port of the Origin header, or of
 * the Referer when Origin is empty, against configured origins and against origins rebuilt from
 * the Host and X-Forwarded-* headers. init reads the switches and the origin list from properties.
 * doFilter then decides whether a request needs checking (POST, a _uri or _service parameter, or
 * /download), runs the same-origin check and then the token check, and answers 403 on failure.
 * BaseUrlTuple does the URL parsing and comparison for both sides. A service GET with no origin
 * headers can instead be flagged through a request attribute and redirected to its own URI.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet filter implements CSRF (Cross Site Request Forgery) protection.
 */
public class CsrfFilter implements Filter {

    /**
     * Set by passSameOriginCheck and read by doFilter straight after the check, which is why the
     * check has to run before the attribute test.
     */
    private static final String DO_SEND_REDIRECT_ATTR = "ef_csrf_doSendRedirect";

    /**
     * Either this parameter or _uri makes a non-POST request subject to the CSRF check; see
     * isServiceRequired.
     */
    private static final String _SERVICE_PARAM = "_service";

    private static final String _URI_PARAM = "_uri";

    /**
     * Separator that BaseUrlTuple.parse looks for to split the scheme from the host;
     * getTargetOriginCandidates inserts it when rebuilding URLs from headers.
     */
    private static final String SCHEME_SEP = "://";

    private static final char PORT_SEP = ':';

    /**
     * Wraps a URISyntaxException with the name of the header or header combination that failed,
     * giving a message such as "Error parsing request header Origin: ...".
     */
    @SuppressWarnings("serial")
    private static class ParseRequestPropertyException extends Exception {
        ParseRequestPropertyException(String reqProperty, URISyntaxException use) {
            super(String.format("Error parsing request %s: %s", reqProperty, use.getMessage()), use);
        }
    }

    /**
     * Scheme, host and port of a URL, which are the only parts compared in the same-origin check;
     * paths and queries are dropped during parsing.
     */
    static class BaseUrlTuple {
        private final String scheme, host;

        private final int port;

        BaseUrlTuple(String scheme, String host, int port) {
            if(scheme == null || host == null || port <= 0) {
                throw new IllegalArgumentException(String.format(
                        "At least one argument is invalid: scheme (%s), host (%s), port (%s)", scheme, host, port));
            }
            this.scheme = scheme.trim();
            this.host = host.trim();
            this.port = port;
        }

        static BaseUrlTuple parse(String uriStr) throws URISyntaxException {
            if(uriStr == null) {
                throw new IllegalArgumentException("Invalid null string");
            }
            final int schemeSepIdx = uriStr.indexOf(SCHEME_SEP);
            // An index of 0 means the text starts with "://", i.e. it has an empty scheme, which
            // is rejected just like a missing separator.
            if(schemeSepIdx <= 0) {
                throw new URISyntaxException(uriStr,
                        String.format("Cannot find scheme declaration <scheme>%s in uri (%s)", SCHEME_SEP, uriStr), 0);
            }
            final int hostIdx = schemeSepIdx + SCHEME_SEP.length();
            final int slashIdx = uriStr.indexOf('/', hostIdx);
            final int endBaseIdx = slashIdx > 0 ? slashIdx : uriStr.length();
            if(hostIdx >= endBaseIdx) {
                throw new URISyntaxException(uriStr, String.format("Cannot find host in uri (%s)", uriStr), hostIdx);
            }
            final String baseUrl = uriStr.substring(0, endBaseIdx);
            // The search starts after the first host character and the result is shifted by one,
            // so portIdx is 0 when there is no colon and otherwise points at the first port digit.
            final int portIdx = baseUrl.indexOf(PORT_SEP, hostIdx + 1) + 1;
            final boolean hasPort = portIdx > 0;
            final String scheme = baseUrl.substring(0, schemeSepIdx);
            final String host = baseUrl.substring(hostIdx, hasPort ? portIdx - 1 : endBaseIdx);
            // A non-numeric port makes parseInt throw NumberFormatException, a subclass of
            // IllegalArgumentException, which parseUrlTuple and parseTargetOriginList catch as
            // such.
            final int port = hasPort ? Integer.parseInt(baseUrl.substring(portIdx, endBaseIdx)) : schemeToPort(scheme);
            return new BaseUrlTuple(scheme, host, port);
        }

        /**
         * Gives the default port for http or https, compared ignoring case; any other scheme gives
         * -1, which the constructor turns into an IllegalArgumentException.
         */
        static int schemeToPort(String scheme) {
            if("http".equalsIgnoreCase(scheme)) {
                return 80;
            }
            if("https".equalsIgnoreCase(scheme)) {
                return 443;
            }
            return -1;
        }

        @Override
        public String toString() {
            return String.format("BaseUrlTuple[ scheme (%s), host (%s), port (%d) ]", scheme, host, port);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((host == null) ? 0 : host.hashCode());
            result = prime * result + port;
            result = prime * result + ((scheme == null) ? 0 : scheme.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object baseUrl) {
            if(this == baseUrl) {
                return true;
            }
            if(baseUrl == null || !(baseUrl instanceof BaseUrlTuple)) {
                return false;
            }
            final BaseUrlTuple other = (BaseUrlTuple) baseUrl;
            return (scheme.equalsIgnoreCase(other.scheme) && host.equalsIgnoreCase(other.host) && port == other.port);
        }
    }

    /**
     * Headers printed, in this order, by the debug request dump; the check itself does not read
     * this array.
     */
    private static final String[] REQUEST_HEADERS = {
      "Origin", "Referer", "Host",
      "X-Forwarded-Host", "X-Forwarded-Proto", "X-Forwarded-Port"
    };

    /**
     * Servlet paths that skip the check, compared by exact equality; init adds /efws and destroy
     * empties the set.
     */
    private final Set<String> excludedPaths = new HashSet<String>();

    private boolean sameOriginCheckEnabled;

    private boolean csrfTokenCheckEnabled;

    /**
     * Origins from the ef.filter.csrf.targetOrigins property, kept in configured order and
     * unmodifiable after init.
     */
    private Set<BaseUrlTuple> targetOrigins;

    /**
     * When false, a service GET without Origin and Referer passes the check but is redirected to
     * its own URI instead of reaching the chain.
     */
    private boolean allowAccessWithNoOrigin;

    @Override
    public void init(FilterConfig config) throws ServletException {
        excludedPaths.add("/efws");

        // Settings come from Utils.getProperty, not from the FilterConfig. Boolean.valueOf yields
        // true only for "true" in any case, so any other value, such as "yes", turns a switch off.
        // Defaults are: same-origin check on, token check off, no-origin access off.
        sameOriginCheckEnabled = Boolean.valueOf(Utils.getProperty("ef.filter.csrf.sameOriginCheck", "true"));
        csrfTokenCheckEnabled = Boolean.valueOf(Utils.getProperty("ef.filter.csrf.csrfTokenCheck", "false"));

        allowAccessWithNoOrigin =
                Boolean.valueOf(Utils.getProperty("ef.filter.csrf.allowAccessWithNoOrigin", "false"));

        // An unset or empty property yields an empty set, so only the origins rebuilt from request
        // headers can then match.
        final String targetOriginsConf = Utils.getProperty("ef.filter.csrf.targetOrigins");
        targetOrigins = Collections.unmodifiableSet(parseTargetOriginList(targetOriginsConf));

        getLog().info(
                String.format(
                        "Initialization parameters: \n\t"
                        + "excluded paths (%s)\n\t"
                        + "ef.filter.csrf.sameOriginCheck (%s)\n\t"
                        + "ef.filter.csrf.csrfTokenCheck (%s)\n\t"
                        + "ef.filter.csrf.targetOrigins (%s)\n\t"
                        + "ef.filter.csrf.allowAccessWithNoOrigin (%s)",
                        excludedPaths,
                        sameOriginCheckEnabled,
                        csrfTokenCheckEnabled,
                        targetOrigins,
                        allowAccessWithNoOrigin));
    }

    private Set<BaseUrlTuple> parseTargetOriginList(String urlList) {
        final Set<BaseUrlTuple> butSet = new LinkedHashSet<BaseUrlTuple>();
        if(Utils.isVoid(urlList)) {
            return butSet;
        }
        for(String url : urlList.trim().split(" *, *")) {
            if(!Utils.isVoid(url)) {
                try {
                    butSet.add(BaseUrlTuple.parse(url));
                } catch(URISyntaxException | IllegalArgumentException exc) {
                    getLog().error(
                            new StringBuilder("Error parsing the targetOrigins configuration parameter: ").
                                    append(exc.getMessage()).toString());
                }
            }
        }
        return butSet;
    }

    @Override
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // isCsrfCheckEnabled is tested first, so with both switches off no request is inspected
        // and every request goes straight to the chain.
        if(isCsrfCheckEnabled() && isCsrfCheckRequired(request)) {
            final HttpServletRequest hrequest = (HttpServletRequest) request;
            final HttpServletResponse hresponse = (HttpServletResponse) response;
            // passCsrfCheck may set the redirect attribute, so it must run before the attribute is
            // read below.
            if(!passCsrfCheck(hrequest)) {
                hresponse.sendError(HttpServletResponse.SC_FORBIDDEN /* 403 */);
                return;
            }
            if(hrequest.getAttribute(DO_SEND_REDIRECT_ATTR) != null) {
                // The client is sent back to the same request URI, and the chain is not called for
                // this request.
                hresponse.sendRedirect(hrequest.getRequestURI());
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * Only HttpServletRequest must be filtered, excluded paths and WS_session must be excluded.
     * Furthermore only POST requests, services demanding requests and downloads must be CSRF-checked.
     */
    private boolean isCsrfCheckRequired(ServletRequest request) {
        // A plain GET that has neither a _uri nor a _service parameter and is outside /download,
        // for example, returns false here and passes unchecked.
        if(request instanceof HttpServletRequest) {
            final HttpServletRequest hrequest = (HttpServletRequest) request;
            if(isExcludedPath(hrequest) || isWsSession(hrequest)) {
                return false;
            }
            if(!"POST".equals(hrequest.getMethod()) && !isServiceRequired(hrequest) && !isDownloadRequired(hrequest)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean isWsSession(final HttpServletRequest hrequest) {
        // getSession(false) avoids creating a session for a request that has none.
        final HttpSession session = hrequest.getSession(false);
        if(session != null && session.getAttribute("ws.session") != null) {
            return true;
        }
        return false;
    }

    private boolean isServiceRequired(HttpServletRequest hrequest) {
        if(hrequest.getParameter(_URI_PARAM) != null || hrequest.getParameter(_SERVICE_PARAM) != null) {
            return true;
        }
        return false;
    }

    private boolean isDownloadRequired(HttpServletRequest hrequest) {
        return "/download".equals(hrequest.getServletPath());
    }

    private boolean passCsrfCheck(HttpServletRequest request) {
        boolean passed = true;
        // The token check runs only if the same-origin check passed or was disabled. Because
        // passCsrfTokenCheck returns false, turning it on rejects every request that reaches it
        // with 403.
        if(sameOriginCheckEnabled) {
            passed = passSameOriginCheck(request);
        }
        if(passed && csrfTokenCheckEnabled) {
            passed = passCsrfTokenCheck(request);
        }
        return passed;
    }

    private boolean isCsrfCheckEnabled() {
        if(!sameOriginCheckEnabled && !csrfTokenCheckEnabled) {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * A GET request (other than a download) with neither an Origin nor a Referer header is accepted;
     * unless the following property is set:<blockquote> ef.filter.csrf.allowAccessWithNoOrigin == true
     * </blockquote>such request is redirected to the same URI.
     * </p>
     * 
     * <p>
     * Otherwise the request is considered a legit one if the Origin header (or, when missing, the
     * Referer header) value is matching one of the origins configured in the
     * '<b>ef.filter.csrf.targetOrigins</b>' property or one of the origins built from the Host and
     * X-Forwarded-* headers of the request.
     * </p>
     * 
     * @param request the servlet request to check.
     * @return <code>true</code> if <code>Origin</code>/<code>Referer</code> header is coherent,
     *         <code>false</code> otherwise.
     */
    private boolean passSameOriginCheck(HttpServletRequest request) {

        logDumpRequest(request);

        final BaseUrlTuple sourceOrigin;
        try {
            // A malformed Origin or Referer ends the check with false, so doFilter answers 403.
            sourceOrigin = getSourceOrigin(request);
        } catch(ParseRequestPropertyException exc) {
            getLog().error(
                    new StringBuilder("Error retrieving sourceOrigin from request. ").
                    append(exc.getMessage()).toString());
            return false;
        }

        // Given isCsrfCheckRequired, a GET reaches this point only because it carries a _uri or
        // _service parameter or targets /download. Downloads are left out here, so only service
        // GETs with no origin headers take this branch.
        if(sourceOrigin == null && "GET".equals(request.getMethod()) &&
           !isDownloadRequired(request)) {

            if(!allowAccessWithNoOrigin) {
                /*
                 * Force a redirection requesting the same URI by the same client.
                 * It's not possible to modify the HTTPRequest so we use a
                 * HTTPRequest's attribute to signal that we want to redirect it.
                 */
                request.setAttribute(DO_SEND_REDIRECT_ATTR, true);
            }

            if(getLog().isDebugEnabled()) {
                getLog().debug(
                        String.format(
                                "CSRF Filter Ok %s"
                                + "- HttpServletRequest(%s), sourceOrigin (null), redirect (%s)",
                                !allowAccessWithNoOrigin ? "with no service " : "",
                                commonForLog(request),
                                !allowAccessWithNoOrigin));
            }
            return true;
        }

        // Any request still without an origin at this point is a POST or a download, and it is
        // refused.
        if(sourceOrigin == null) {
            if(getLog().isWarnEnabled()) {
                getLog().warn(
                        String.format(
                                "CSRF Filter Failed"
                                + " - HttpServletRequest(%s), sourceOrigin (null)",
                                commonForLog(request)));
            }
            return false;
        }
        // loop through configured targets
        for(BaseUrlTuple targetOrigin : targetOrigins) {
            if(sourceOrigin.equals(targetOrigin)) {
                if(getLog().isDebugEnabled()) {
                    getLog().debug(
                            String.format(
                                    "CSRF Filter Ok"
                                    + " - HttpServletRequest(%s), sourceOrigin matches configured targetOrigin (%s)",
                                    commonForLog(request),
                                    targetOrigin));
                }
                return true;
            }
        }
        // Candidates are consulted only after the configured list fails to match; if none of them
        // matches either, the warning lists both sets and the request is refused.
        final Set<BaseUrlTuple> targetOriginCandidates = getTargetOriginCandidates(request);
        for(BaseUrlTuple candidateOrigin : targetOriginCandidates) {
            if(sourceOrigin.equals(candidateOrigin)) {
                if(getLog().isDebugEnabled()) {
                    getLog().debug(
                            String.format(
                                    "CSRF Filter Ok"
                                    + " - HttpServletRequest(%s), sourceOrigin matches request targetOrigin (%s)",
                                    commonForLog(request),
                                    candidateOrigin));
                }
                return true;
            }
        }
        if(getLog().isWarnEnabled()) {
            getLog().warn(
                    String.format(
                            "CSRF Filter Failed"
                            + " - HttpServletRequest(%s),"
                            + " sourceOrigin (%s) doesn't match neither configured targetOrigins (%s)"
                            + " nor targetOrigins from request (%s)",
                            commonForLog(request),
                            sourceOrigin,
                            targetOrigins,
                            targetOriginCandidates));
        }
        return false;
    }

    /**
     * Builds the dump only when debug logging is on, since it formats every header in
     * REQUEST_HEADERS.
     */
    private void logDumpRequest(HttpServletRequest request) {
        if(getLog().isDebugEnabled()) {
            final String scheme = request.getScheme();
            final String servletPath = request.getServletPath();
            getLog().debug(
                    String.format(
                            "HttpServletRequest("
                            + " %s\n"
                            + "scheme (%s), servletPath (%s)\n"
                            + "Headers(%s) )",
                            commonForLog(request),
                            scheme, servletPath,
                            headers2String(request)));
        }
    }

    /**
     * Formats the method, URI and query, e.g. "POST /app/save ? id=3"; the query part is omitted
     * when there is none.
     */
    private String commonForLog(HttpServletRequest request) {
        final String method = request.getMethod();
        final String requestURI = request.getRequestURI();
        final String query = request.getQueryString() != null ?
                new StringBuilder(" ? ").append(request.getQueryString()).toString() :
                "";
        return String.format(
                "%s %s%s",
                method,
                requestURI,
                query);
    }

    private String headers2String(HttpServletRequest request) {
        final StringBuffer sb = new StringBuffer();
        for(String header : REQUEST_HEADERS) {
            sb.append(String.format(" %s (%s),",
                    header, request.getHeader(header)));
        }
        // REQUEST_HEADERS is non-empty, so the buffer always ends in a comma, which this replaces
        // with a space.
        sb.setCharAt(sb.length() - 1, ' ');
        return sb.toString();
    }

    /**
     * Rebuilds the origins the request may claim, in this order: request scheme with Host; then,
     * when X-Forwarded-Host is absent, X-Forwarded-Proto with Host (its port swapped for
     * X-Forwarded-Port when that is present); then X-Forwarded-Proto with X-Forwarded-Host. A
     * combination with a missing header adds no candidate.
     */
    private Set<BaseUrlTuple> getTargetOriginCandidates(HttpServletRequest request) {
        final Set<BaseUrlTuple> targetOriginCands = new LinkedHashSet<BaseUrlTuple>();

        final String host = request.getHeader("host");
        final String xForwardedHost = request.getHeader("x-forwarded-host");

        final String reqScheme = request.getScheme();
        final String xForwardedProto = request.getHeader("x-forwarded-proto");
        final String xForwardedPort = request.getHeader("x-forwarded-port");

        try {
            if(host != null) {
                // try scheme + Host
                targetOriginCands.add(parseUrlTuple(
                        new StringBuilder(String.valueOf(reqScheme)).append(SCHEME_SEP).append(host).toString(),
                        "scheme + Host header"));
                String xhost;
                if(xForwardedHost == null && xForwardedProto != null) {
                    if(xForwardedPort != null) {
                        // try xForwardedProto + Host + X-forwarded-port
                        final int portIdx = host.indexOf(PORT_SEP);
                        xhost = new StringBuilder(portIdx > 0 ? host.substring(0, portIdx) : host).
                                append(PORT_SEP).
                                append(xForwardedPort).
                                toString();
                    } else {
                        xhost = host;
                    }
                    // try xForwardedProto + Host [+ X-forwarded-port]
                    targetOriginCands.add(parseUrlTuple(
                            new StringBuilder(xForwardedProto).
                                    append(SCHEME_SEP).
                                    append(xhost).
                                    toString(),
                            new StringBuilder("headers X-Forwarded-Proto + Host").
                                    append(xForwardedPort != null ? " + X-Forwarded-Port" : "").
                                    toString()));
                }
            }
            if(xForwardedHost != null && xForwardedProto != null) {
                // try xForwardedProto + X-forwarded-Host
                targetOriginCands.add(parseUrlTuple(
                        new StringBuilder(xForwardedProto).
                                append(SCHEME_SEP).
                                append(xForwardedHost).
                                toString(),
                        "headers X-Forwarded-Proto + X-Forwarded-Host"));
            }
        } catch(ParseRequestPropertyException exc) {
            // All candidates share one try block, so a parse failure stops adding candidates and
            // the ones gathered so far are returned.
            getLog().error(
                    new StringBuilder("Error retrieving targetOrigins from request. ").
                            append(exc.getMessage()).toString());
        }
        return targetOriginCands;
    }

    /**
     * Get request sourceOrigin.
     * 
     * @return null if 'Origin' and 'Referer' headers are both void, a BaseUrlTuple otherwise
     * @throws ParseRequestPropertyException if the used 'Origin' or 'Referer' header is invalid
     */
    private BaseUrlTuple getSourceOrigin(HttpServletRequest request) throws ParseRequestPropertyException {
        BaseUrlTuple sourceOrigin;
        // Origin wins whenever it is non-void, and Referer is used only otherwise. Referer holds a
        // full URL, of which parse keeps just the scheme, host and port.
        final String origin = request.getHeader("origin");
        final String referer = request.getHeader("referer");
        if(!Utils.isVoid(origin)) {
            sourceOrigin = parseUrlTuple(origin, "header Origin");
        } else if(!Utils.isVoid(referer)) {
            sourceOrigin = parseUrlTuple(referer, "header Referer");
        } else {
            sourceOrigin = null;
        }
        return sourceOrigin;
    }

    /**
     * Turns every parse failure into ParseRequestPropertyException. An IllegalArgumentException,
     * raised for a null string, a bad port number or an unknown scheme without a port, is first
     * wrapped in a URISyntaxException. String.valueOf keeps null away from the URISyntaxException
     * constructor, which rejects null with NullPointerException.
     */
    private BaseUrlTuple parseUrlTuple(String urlStr, String reqProperty) throws ParseRequestPropertyException {
        try {
            return BaseUrlTuple.parse(urlStr);
        } catch(URISyntaxException use) {
            throw new ParseRequestPropertyException(reqProperty, use);
        } catch(IllegalArgumentException iae) {
            final URISyntaxException use =
                    new URISyntaxException(String.valueOf(urlStr), String.valueOf(iae.getMessage()));
            use.initCause(iae);
            throw new ParseRequestPropertyException(reqProperty, use);
        }
    }

    /**
     * Token based CSRF check; it is not available, so the check always fails.
     * 
     * @param request the servlet request to check
     * @return always <code>false</code>
     */
    private boolean passCsrfTokenCheck(ServletRequest request) {
        getLog().error("CSRF token check hasn't been implemented yet!");
        return false;
    }

    /**
     * The servlet path must equal an entry exactly; a path that merely starts with an excluded one
     * does not match.
     */
    private boolean isExcludedPath(HttpServletRequest request) {
        // check whether the servlet path is among the excluded ones
        final String path = request.getServletPath();
        for(String exclusion : excludedPaths) {
            if(path.equals(exclusion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // init adds /efws again, so a re-initialized instance starts from a fresh set.
        excludedPaths.clear();
    }

    /**
     * @return always valid
     */
    private Log getLog() {
        // Looked up on each call and named after the runtime class.
        return LogFactory.getLog(getClass());
    }
}
