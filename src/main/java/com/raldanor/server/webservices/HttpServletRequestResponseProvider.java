package com.raldanor.server.webservices;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Encapsulate the way to acquire HttpServletRequest, HttpServletResponse.
 * 
 */
public interface HttpServletRequestResponseProvider {

    /**
     * return the current HttpServletRequest.
     * 
     * @return
     */
    public HttpServletRequest getRequest();

    /**
     * return the current HttpServletResponse.
     * 
     * @return
     */
    public HttpServletResponse getResponse();

}
