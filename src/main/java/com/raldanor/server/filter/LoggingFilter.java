/*
 * For each HTTP request whose path is filterable, adds the user name and a request number to the
 * current logging context, then always continues the chain.
 */
package com.raldanor.server.filter;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class LoggingFilter extends RaldaNorPathBasedFilter {

    /**
     * Static, so all instances share one counter; it starts at 1 and rises by one for each request
     * filtered.
     */
    private static int tid = 1;

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response,
                         final FilterChain chain)
        throws IOException, ServletException
    {
        if (canFilter(request)) {
            addInformation((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }

    @Override
    protected List<String> createExcludePaths() {
        // Returned as a mutable list because init adds "/client" to whatever this returns; a
        // non-empty result also means web.xml is not read.
        return new ArrayList<String>(Arrays.asList("/client"));
    }

    private boolean canFilter(final ServletRequest request) {
        return isFilterable(findPath((HttpServletRequest) request));
    }

    private void addInformation(final HttpServletRequest request) {
        final User user = ServerUtils.getUserFrom(request);
        // EF_USER is added only for a known user with a non-void name, while TID is added either
        // way.
        if (user != null && ! Utils.isVoid(user.getUsername())) {
            LoggingContext.getCurrentLoggingContext().add("EF_USER", user.getUsername());
        }
        LoggingContext.getCurrentLoggingContext().add("TID", getTID());
    }

    private synchronized int getTID() {
        return tid++;
    }

}
