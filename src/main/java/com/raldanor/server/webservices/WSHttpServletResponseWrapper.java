/*
 * Wraps a servlet response without changing any of its behaviour; instances come only from wrap,
 * because the constructor is private.
 */
package com.raldanor.server.webservices;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class WSHttpServletResponseWrapper extends HttpServletResponseWrapper {

    private WSHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }
    
    public static WSHttpServletResponseWrapper wrap(HttpServletResponse response) {
        return new WSHttpServletResponseWrapper(response);
    }

}
