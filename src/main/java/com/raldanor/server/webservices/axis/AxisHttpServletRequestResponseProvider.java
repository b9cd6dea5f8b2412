package com.raldanor.server.webservices.axis;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.server.webservices.HttpServletRequestResponseProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * An HTTP request and response provider implementation for AXIS clients.
 */
public class AxisHttpServletRequestResponseProvider implements HttpServletRequestResponseProvider {

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.webservices.HttpServletRequestResponseProvider#getRequest()
     */
    @Override
    public HttpServletRequest getRequest() {
        // Reads the servlet request from the Axis message context of the current thread; outside
        // an Axis call (the REST API) it is the request of the execution context.
        if (MessageContext.getCurrentContext() == null) {
            return ContextUtils.getContext().getRequest();
        }
        return (HttpServletRequest) MessageContext.getCurrentContext()
                .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.webservices.HttpServletRequestResponseProvider#getResponse()
     */
    @Override
    public HttpServletResponse getResponse() {
        // The servlet response is taken from the same thread-bound context as the request.
        if (MessageContext.getCurrentContext() == null) {
            return ContextUtils.getContext().getResponse();
        }
        return (HttpServletResponse) MessageContext.getCurrentContext().getProperty(
                HTTPConstants.MC_HTTP_SERVLETRESPONSE);
    }
}
