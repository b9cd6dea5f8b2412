/*
 * Wraps a servlet response and records the last status set through it, so a filter can read the
 * final status after the chain has run. Each override forwards to the wrapped response first and
 * records the code only if that call returns normally.
 */
package com.raldanor.server;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response wrapper that remembers the last status set on it, through setStatus, sendError or
 * sendRedirect, so it can be read back (and logged) after the chain has run.
 */
public class StatusAwareHttpServletResponse extends HttpServletResponseWrapper {

    /**
     * Starts at 200, so a chain that never sets a status reports OK.
     */
    private int status = SC_OK;

    public StatusAwareHttpServletResponse(final HttpServletResponse response) {
        super(response);
    }

    @Override
    public void setStatus(final int sc) {
        // Forwarding before recording means that a wrapped call that throws, as sendError does on
        // a committed response, leaves the previously recorded status in place.
        super.setStatus(sc);
        status = sc;
    }

    @Override
    public void sendError(final int sc) throws IOException {
        super.sendError(sc);
        status = sc;
    }

    @Override
    public void sendError(final int sc, final String msg) throws IOException {
        super.sendError(sc, msg);
        status = sc;
    }

    @Override
    public void sendRedirect(final String location) throws IOException {
        super.sendRedirect(location);
        // sendRedirect answers with a temporary redirect (302), so that code is recorded even
        // though no status is passed in.
        status = SC_FOUND;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[status=" + status + "]";
    }
}
