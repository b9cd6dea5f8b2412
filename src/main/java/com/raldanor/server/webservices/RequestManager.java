package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.filter.FilterUtils;

/**
 * Manage the creation of the Http Request for the Web Service and the management of the session.
 * 
 */
class RequestManager {

    /**
     * Request parameter carrying the service ID.
     */
    private static final String URI_PARAM = "_uri";

    private final HttpServletRequestResponseProvider provider;
    private final ActiveSessions sessions;

    RequestManager(final HttpServletRequestResponseProvider provider, final ActiveSessions sessions) {
        this.provider = provider;
        this.sessions = sessions;
    }

    /**
     * return an HttpServletResponse.
     * 
     * @return
     */
    WSHttpServletResponseWrapper response() {
        // A new wrapper is made around the provider's current response on every call.
        return WSHttpServletResponseWrapper.wrap( provider.getResponse() );
    }

    /**
     * retrieve a new request for the given SDF passing an optional ServiceID.
     * 
     * @param sdfURL
     * @param serviceID can be null
     * @return
     * @throws InvalidSDF
     * @throws RaldaNorInternalException
     */
    WSHttpServletRequestWrapper request(final String sdfURL, final String serviceID) throws InvalidSDF, RaldaNorInternalException {
        WSHttpServletRequestWrapper wRequest;
        try {
            wRequest = new WSHttpServletRequestWrapper(provider.getRequest(), sdfURL);
            // This refreshes the session carried by the incoming request. sessionAwareRequest
            // later swaps that session out.
            sessions.refreshSessionTimeout( wRequest.getSession() );

            // A void serviceID adds no _uri parameter at all.
            if ( !Utils.isVoid( serviceID ) ) {
                wRequest.addParameter( URI_PARAM, serviceID );
            }

            FilterUtils.setPluginPath(wRequest);
        } catch (final InvalidSDF exc) {
            getLog().info("The SDF with URL (" + sdfURL + ") cannot be found");
            throw exc;
        } catch (final RaldaNorInternalException exc) {
            getLog().info("Internal Exception: " + exc.getOutput());
            throw exc;
        }
        return wRequest;
    }

    WSHttpServletRequestWrapper sessionAwareRequest(final String sdfURL, final String serviceID, final String sessionID) throws RaldaNorInternalException, InvalidSDF, InvalidSession {
        // The request is first built on the incoming request's session, which setHttpSession then
        // replaces with the session registered for sessionID.
        WSHttpServletRequestWrapper wrapper = request(sdfURL, serviceID);
        setHttpSession(wrapper, sessionID);
        return wrapper;
    }

    private void setHttpSession(WSHttpServletRequestWrapper wRequest, final String sessionID) throws InvalidSession {
        // just to make sure the session is still alive
        sessions.refreshSessionTimeout( sessionID );
        // addCache runs after setSession, so it works on the replaced session.
        wRequest.setSession( sessions.getSession( sessionID ) );
        FilterUtils.addCache(wRequest);
    }

    private Log getLog() {
        return LogFactory.getLog( this.getClass() );
    }

}
