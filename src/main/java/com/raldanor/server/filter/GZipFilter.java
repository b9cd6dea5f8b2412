/*
 * Compresses responses and decompresses request bodies with gzip around the rest of the filter
 * chain. doFilter wraps the request in GZipRequestWrapper when its Content-Encoding names gzip. It
 * wraps the response in GZipResponseWrapper when Accept-Encoding names gzip and the path is not
 * excluded. It then passes both down the chain and afterwards calls finish, so a wrapped response
 * completes its compressed output. The exclusion set is filled in init and emptied in destroy.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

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

public class GZipFilter implements Filter {
    static final String ACCEPT_ENCODING = "Accept-Encoding";
    static final String CONTENT_ENCODING = "Content-Encoding";
    static final String GZIP = "gzip";

    private final Set<String> excludePathsSet = new HashSet<String>();

    @Override
    public void init(final FilterConfig config) throws ServletException {
        // Exclusion is a substring test on the path, so "/download" also excludes
        // "/downloads/report" and "/x/download".
        excludePathsSet.add("/efws");
        excludePathsSet.add("/download");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            final FilterChain chain) throws IOException, ServletException {
        getLog().debug("GZipFilter before wrapping");
        request = wrap(request);
        // if no accept - encoding header, don't zip
        response = wrap(request, response);

        getLog().debug("GZipFilter after wrapping");

        getLog().debug("GZipFilter before doFilter");

        // The wrapped objects, not the originals, go down the chain, so later filters and servlets
        // write through the gzip stream.
        chain.doFilter(request, response);
        getLog().debug("GZipFilter after doFilter");
        getLog().debug(
                "Response class is " + response.getClass().getName() + ", hashCode "
                        + response.hashCode() + ", response: " + response + ", isCommitted="
                        + response.isCommitted());

        // Must run after the chain returns, because only here does the wrapper flush its writer
        // and end the gzip stream; a response that was never wrapped is skipped.
        finish(request, response);
    }

    private void finish(final ServletRequest request, final ServletResponse response) throws IOException {
        getLog().debug("GZipFilter finish");

        if (response instanceof GZipResponseWrapper) {
            ((GZipResponseWrapper) response).finish();
        }
    }

    private ServletResponse wrap(final ServletRequest request, final ServletResponse response) {
        final HttpServletRequest hRequest = (HttpServletRequest) request;
        if (excludeResponseCompression(hRequest)) {
            //don't do gzip encoding
        } else if (isGZip(hRequest.getHeader(ACCEPT_ENCODING))) {
            getLog().debug("wrapped response");
            return new GZipResponseWrapper((HttpServletResponse) response);
        }
        return response;
    }

    private boolean excludeResponseCompression(final HttpServletRequest request) {
        return isIncludedOnExclusionList(findPath(request));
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
                // Falling back to "" keeps isIncludedOnExclusionList from calling contains() on
                // null.
                path = "";
            }
        }
        return path;
    }

    private ServletRequest wrap(final ServletRequest request) {
        final HttpServletRequest hRequest = (HttpServletRequest) request;
        if (isGZip(hRequest.getHeader(CONTENT_ENCODING))) {
            getLog().debug("wrapped request");
            return new GZipRequestWrapper(hRequest);
        }
        return request;
    }

    private boolean isGZip(final String header) {
        // A substring test, so "gzip, deflate" and "x-gzip" both count; a missing or void header
        // never does.
        return !Utils.isVoid(header) && header.contains(GZIP);
    }

    @Override
    public void destroy() {
        excludePathsSet.clear();
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
