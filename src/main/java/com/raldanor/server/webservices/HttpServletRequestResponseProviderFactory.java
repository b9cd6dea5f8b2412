package com.raldanor.server.webservices;

import com.raldanor.server.webservices.axis.AxisHttpServletRequestResponseProvider;

/**
 * Create and HttpServletRequestResponseProvider for the current LLS.
 * 
 */
public class HttpServletRequestResponseProviderFactory {

    /**
     * A single instance is created eagerly when the class loads.
     */
    private static final HttpServletRequestResponseProviderFactory factory = new HttpServletRequestResponseProviderFactory();

    private  HttpServletRequestResponseProviderFactory() {}

    /**
     * get the shared instance of this class.
     * 
     * @return
     */
    public final static HttpServletRequestResponseProviderFactory sharedInstance() {
        return factory;
    }

    /**
     * retrieve the HttpServletRequestResponseProvider for the current LLS.
     * 
     * @return
     */
    public HttpServletRequestResponseProvider getRequestResponseProvider() {
        // Each call builds a new Axis-backed provider, and nothing is cached between calls.
        return new AxisHttpServletRequestResponseProvider();
    }

}
