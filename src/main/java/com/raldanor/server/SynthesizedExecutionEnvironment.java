/*
 * Installs a synthesized request, response, user, plugin paths and response properties in the
 * current thread's context, so that service code can run as if a request had arrived. It is meant
 * for try-with-resources: close clears the context, ending the run's setup on that thread.
 */
package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.filter.FilterUtils;
import com.raldanor.server.services.ServiceNotFoundException;

/**
 * Sets up the execution context of the current thread as a request of the given user on the SDF
 * of the given service would, for runs that have no client request. Closing it clears the context
 * of the thread.
 */
public class SynthesizedExecutionEnvironment implements AutoCloseable {

    private final SynthesizedHttpServletRequest request;

    /**
     * @throws ServiceNotFoundException when no service is given
     */
    public SynthesizedExecutionEnvironment(final User user, final ServiceInfo serviceInfo)
            throws ServiceNotFoundException {
        // A null ServiceInfo is rejected before anything is set, so a failed construction leaves
        // the thread's context untouched and there is nothing to close.
        if (serviceInfo == null) {
            throw new ServiceNotFoundException((String) null);
        }
        // The request builds a new session holding the user, and returns the service file as its
        // translated path.
        request = new SynthesizedHttpServletRequest(user, serviceInfo.getFile());

        ContextUtils.getContext().setUser(user);
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponse(new SynthesizedHttpServletResponse());
        // The calling plugin path and the plugin path are both set to the same plugin root, found
        // from the SDF path that the request reports as translated.
        ContextUtils.getContext().setCallingPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
        ContextUtils.getContext().setPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
        ContextUtils.getContext().setResponseProperties(new ResponseProperties());
        // This runs last, once the request is in the context.
        FilterUtils.addCache(request);
    }

    public SynthesizedHttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void close() {
        // Clears the whole context of the thread, including anything set after construction, not
        // only the values set here.
        ContextUtils.clear();
    }
}
