/*
 * Guards REST and download requests with a Bearer token before they reach the rest of the filter
 * chain. OpenAPI spec paths, and paths that are neither downloads nor REST, pass straight through.
 * A REST call without a Bearer header gets a 401 JSON reply, while a download without one
 * continues unchanged. A token is wrapped into the request as the "_token" parameter and either
 * accepted as already authenticated or run through AuthenticationManager. The private doFilter
 * then fills the shared request context, takes a license token and runs the chain, and logout
 * releases both authentication and license in a finally block once the request ends.
 */
package com.raldanor.rest;

import static com.raldanor.common.context.ContextUtils.getContext;
import static com.raldanor.common.utils.Utils.locate;
import static com.raldanor.rest.RestUtils.isDownload;
import static com.raldanor.rest.RestUtils.isREST;
import static com.raldanor.server.utils.ServerUtils.getUserFrom;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isEmpty;

import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.license.LicenseException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.server.ResponseProperties;
import com.raldanor.timing.Traced;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestFilter implements Filter {


    /**
     * Key passed to isAuthenticated, authenticate and releaseAuthenticationFor, so all three calls
     * refer to the same token-based authentication entry.
     */
    public static final String EFTOKEN = "eftoken";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        RestUtils.log().debug("started");
    }

    @Traced
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // The casts assume an HTTP container; a non-HTTP request would fail here with
        // ClassCastException.
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;

        // skip OpenAPI
        if (isOpenAPI(httpRequest)) {
            RestUtils.log().debug(format("Continuing OpenAPI %s request", httpRequest.getPathInfo()));
            chain.doFilter(request, response);
            return;
        }

        // do not manage resources that are not downloads or REST
        if (!isDownload(httpRequest) && !isREST(httpRequest)) {
            RestUtils.log().debug(format("%s is being managed elsewhere", httpRequest.getServletPath()));

            chain.doFilter(request, response);
            return;
        }

        RestUtils.log().debug(format("%s is being managed here", httpRequest.getServletPath()));

        // check Bearer token presence
        final String authorization = httpRequest.getHeader("Authorization");
        // The prefix check is case-sensitive and needs the trailing space, so "bearer abc" or a
        // bare "Bearer" both land in this branch.
        if (isEmpty(authorization) || !authorization.startsWith("Bearer ")) {

            // The earlier check let through requests that are REST or download; only downloads may
            // continue without a token.
            if (isDownload(httpRequest)) {
                // this was a regular download iteration and the Bearer token is not expected to be present
                RestUtils.log().debug("Classic download request, moving forward");
                chain.doFilter(request, response);
                return;
            }

            sendUnauthorized("Trying to use REST API without a Bearer token. Please read the REST API development guide.", httpResponse);
            return;
        }

        // detach the token and pass it on as a request parameter for the authentication manager
        final String token = authorization.substring("Bearer ".length()).trim();
        final AuthenticationManager authenticationManager = locate(AuthenticationManager.class);

        // The servlet request API has no way to add parameters, so the wrapper carries the
        // extracted token for the authentication manager.
        final RestHttpServletRequest wrapper = new RestHttpServletRequest(httpRequest);
        wrapper.addParameter("_token", token);

        // if the token has been already authenticated in this session, we just need to run it through defaults
        if (authenticationManager.isAuthenticated(wrapper, EFTOKEN)) {
            RestUtils.log().debug("Token is authenticated");

            doFilter(chain, wrapper, httpResponse);
            return;
        }

        // otherwise, we run it through the authentication manager, and if all is good, we move it to the defaults
        RestUtils.log().debug("Token is not authenticated, running it through the authentication system");

        // Authentication runs with the wrapper so the manager sees "_token"; only isAuthorized on
        // the returned service decides between proceeding and a 401.
        final AuthorizationService service = authenticationManager.authenticate("//com.efportal.rest/login",
                wrapper, httpResponse, EFTOKEN);
        if (service.isAuthorized()) {
            // if token is authorized, then it's all good, proceed
            RestUtils.log().debug("Token was authenticated, user added to session");
            doFilter(chain, wrapper, httpResponse);
        } else {
            // else report the token as not valid
            sendUnauthorized("Token is not valid or expired", httpResponse);
        }

    }

    /**
     * Only writes the status and JSON body; it does not stop the caller, so each call site returns
     * or ends right after it.
     */
    private void sendUnauthorized(String message, HttpServletResponse httpResponse) throws IOException {
        // log the error
        RestUtils.log().error(message);

        httpResponse.setContentType("application/json");
        httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        httpResponse.getWriter()
                .append(RestUtils.asJsonString("Authentication Error", message))
                .flush();
    }

    /**
     * The context is filled before the license check so getUserFrom and later filters see this
     * request; the finally block releases everything whether the chain succeeds, throws or the
     * license is refused.
     */
    private void doFilter(FilterChain chain, RestHttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            getContext().setRequest(request);
            getContext().setUser(getUserFrom(request));
            getContext().setResponseProperties(new ResponseProperties());

            final LicenseManager licenseManager = locate(LicenseManager.class);
            // Throws LicenseException when no license is available, which skips the chain and
            // answers with a 401 carrying the exception message.
            licenseManager.getToken(request);

            // proceed with request
            chain.doFilter(request, response);

        } catch (LicenseException exception) { //NOSONAR there is no license available

            sendUnauthorized(exception.getMessage(), response);

        } finally {

            // Running in finally means authentication and license are released even when the chain
            // throws.
            logout();

        }
    }

    /**
     * Reads the request back from the context, so it relies on doFilter having set it first; the
     * license token is released under the session id with the "rest" key.
     */
    private void logout() {
        final HttpServletRequest request = getContext().getRequest();
        final AuthenticationManager authenticationManager = locate(AuthenticationManager.class);
        authenticationManager.releaseAuthenticationFor(request, EFTOKEN);

        final LicenseManager licenseManager = locate(LicenseManager.class);
        licenseManager.releaseToken(request.getSession().getId(), "rest");
    }

    /**
     * Example: servlet path "/rest" and path info "/openapi.yaml" give "/rest/openapi.yaml", which
     * matches; a null path info formats as "null" and never matches.
     */
    private boolean isOpenAPI(HttpServletRequest request) {
        final String servletPath = request.getServletPath();
        final String pathInfo = request.getPathInfo();
        final String path = format("%s%s", servletPath, pathInfo);

        return path.matches("^/rest/openapi\\.(json|yaml)$");
    }

    @Override
    public void destroy() {
        RestUtils.log().debug("ended");
    }


}
