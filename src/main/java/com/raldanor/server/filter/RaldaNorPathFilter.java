/*
 * Sets up plugin information and rewrites plugin paths before the rest of the chain runs. doFilter
 * first lets FilterUtils.setPluginPath record the plugin root for filterable HTTP requests. When
 * the path is "/" or a filterable non-".xml" plugin path, it then converts the path with
 * ServerUtils.convertPath. If the converted path is a redirect, the request ends with a redirect
 * and the chain is not called. Otherwise include attributes may be set, and the chain continues
 * with the same request and response.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.PathInformation;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RaldaNorPathFilter extends RaldaNorPathBasedFilter {

    @Override
    public void doFilter(final ServletRequest request,
                         final ServletResponse response,
                         final FilterChain chain)
        throws IOException, ServletException
    {
        // Runs before conversion, so the plugin path reflects the request as received.
        addPluginPath(request);
        boolean continueFilter = true;
        if (isPathConversionNeeded(request)) {
            continueFilter = handleConvertedPath((HttpServletRequest) request,
                    (HttpServletResponse) response);
        }
        if (continueFilter) {
            chain.doFilter(request, response);
        }
    }

    private void addPluginPath(final ServletRequest request) {
        if (FilterUtils.isHTTPRequest(request)) {
            final HttpServletRequest hRequest = (HttpServletRequest) request;
            // Non-HTTP requests and excluded or void paths get no plugin path.
            if (isFilterable(hRequest)) {
                FilterUtils.setPluginPath(hRequest);
            }
        }
    }

    private boolean isFilterable(final HttpServletRequest request) {
        return isFilterable(findPath(request));
    }

    private boolean handleConvertedPath(final HttpServletRequest request,
            final HttpServletResponse response)
        throws IOException
    {
        final PathInformation pathInfo = ServerUtils.convertPath(request);
        if (getLog().isDebugEnabled()) {
            getLog().debug("new path (" + pathInfo.path() + ") after conversion");
        }
        boolean continueFilter = true;
        // When the converted path is marked a redirect or ends in ".xml", the client is sent there
        // and nothing further in the chain runs.
        if (isRedirect(pathInfo)) {
            sendRedirect(response, request, pathInfo);
            continueFilter = false;
        } else {
            registerIncludeAttributes(request, pathInfo);
        }
        return continueFilter;
    }

    private void sendRedirect(final HttpServletResponse response,
            final HttpServletRequest request,
            final PathInformation pathInfo)
        throws IOException
    {
        String redirectPath = pathInfo.path();
        final String contextPath = request.getContextPath();
        // A context path of "/raldanor" and a converted path of "/x/y.xml" give
        // "/raldanor/x/y.xml". A null or "/" context path leaves the path unchanged.
        if (contextPath != null && ! contextPath.equals("/")) {
            redirectPath = contextPath + redirectPath;
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("sending redirect to (" + redirectPath + ")");
        }
        response.sendRedirect(redirectPath);
    }

    private void registerIncludeAttributes(final HttpServletRequest request,
            final PathInformation pathInfo)
    {
        // The include attributes make later code see the converted path as request URI and path
        // info while keeping the original context and servlet paths; they are set only when the
        // path can be included.
        if (pathInfo.canBeInlcuded()) {
            request.setAttribute("javax.servlet.include.request_uri", pathInfo.path());
            request.setAttribute("javax.servlet.include.context_path", request.getContextPath());
            request.setAttribute("javax.servlet.include.servlet_path", request.getServletPath());
            request.setAttribute("javax.servlet.include.path_info", pathInfo.path());
            if (getLog().isDebugEnabled()) {
                getLog().debug("included path (" + pathInfo.path() + ")");
            }
        }
    }

    private boolean isPathConversionNeeded(final ServletRequest request) {
        boolean isPathConversionNeeded = false;
        if (FilterUtils.isHTTPRequest(request)) {
            final HttpServletRequest hRequest = (HttpServletRequest) request;
            final String path = findPath(hRequest);
            if (getLog().isDebugEnabled()) {
                getLog().debug("checking path (" + path + ")");
            }
            if (! Utils.isVoid(path)) {
                // The root "/" is converted without consulting isFilterable.
                if (path.length() == 1 && path.equals("/")) {
                    isPathConversionNeeded = true;
                } else if (isFilterable(path)) {
                    // For a request that ServerUtils.isPlugin accepts, "/p/page" is converted,
                    // while "/p/form.xml" already names a definition and passes through untouched.
                    isPathConversionNeeded = ! path.endsWith(".xml") &&
                                                ServerUtils.isPlugin(hRequest);
                }
            }
        }
        return isPathConversionNeeded;
    }

    private boolean isRedirect(final PathInformation pathInfo) {
        // The ".xml" check is a fallback used only when the path information does not itself ask
        // for a redirect; a void path is never a redirect.
        boolean isRedirect = pathInfo.isRedirect();
        if (! isRedirect) {
            final String path = pathInfo.path();
            if (! Utils.isVoid(path)) {
                isRedirect = path.endsWith(".xml");
            }
        }
        return isRedirect;
    }

}
