/*
 * Wraps each response in StatusAwareHttpServletResponse before passing it down the chain. Requests
 * whose servlet path, or path info when that is void, contains "/download" are the exception. The
 * exclusion set is filled in init and cleared in destroy, and the request always goes through
 * unchanged.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.StatusAwareHttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatefulResponseFilter implements Filter {

    private final Set<String> excludePathsSet = new HashSet<String>();

    @Override
    public void init(final FilterConfig config) throws ServletException {
        // Substring match, so "/downloads" and "/files/download/x" are excluded too.
        excludePathsSet.add("/download");
    }

    @Override
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         final FilterChain chain)
        throws IOException, ServletException
    {
        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        final String path = findPath(httpServletRequest);
        if (! isIncludedOnExclusionList(path)) {
            getLog().debug("StatefulResponseFilter before wrapping");

            response = new StatusAwareHttpServletResponse((HttpServletResponse) response);

            getLog().debug("StatefulResponseFilter after wrapping");
        }
        getLog().debug("StatefulResponseFilter before doFilter");
        // Later filters and the servlet receive the wrapper, so whatever they set on the response
        // goes through it; excluded paths get the original response.
        chain.doFilter(request, response);
        getLog().debug("StatefulResponseFilter after doFilter");
        // Logged after the chain, so isCommitted shows whether downstream code already committed
        // the output.
        getLog().debug(
                "Response class is " + response.getClass().getName() + ", hashCode " +
                        response.hashCode() + ", response: " + response + ", isCommitted=" +
                        response.isCommitted());
    }

    private boolean isIncludedOnExclusionList(final String path) {
        for (final String exclude : excludePathsSet) {
            if (path.contains(exclude)) {
                return true;
            }
        }
        return false;
    }

    private String findPath(final HttpServletRequest request) {
        String path = request.getServletPath();
        if (Utils.isVoid(path)) {
            path = request.getPathInfo();
            if (Utils.isVoid(path)) {
                // Using "" instead of null keeps isIncludedOnExclusionList from calling contains()
                // on null.
                path = "";
            }
        }
        return path;
    }

    @Override
    public void destroy() {
        excludePathsSet.clear();
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
