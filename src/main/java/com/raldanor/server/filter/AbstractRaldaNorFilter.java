/*
 * Base servlet filter that writes a debug line when the container initializes it and again when it
 * destroys it; subclasses supply doFilter.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public abstract class AbstractRaldaNorFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        getLog().debug("started");
    }

    /**
     * Looked up on each call using the runtime class, so log entries carry the concrete subclass
     * name.
     */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    @Override
    public void destroy() {
        getLog().debug("ended");
    }
}
