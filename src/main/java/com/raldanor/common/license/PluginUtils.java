/*
 * Works out which plugin an HTTP request targets. getPluginIdFromRequest prefers the plugin path
 * of the current context and otherwise falls back to getAgentIdFromRequest. That method looks up
 * the service named by the request's _uri parameter in a ServiceDefinitionStore, which is located
 * once and cached in a static field. With debug logging on, every request attribute and parameter
 * is written to the log first.
 */
package com.raldanor.common.license;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class.
 * 
 */
public class PluginUtils {

    private static ServiceDefinitionStore store;

    private PluginUtils() {
        // Cannot instantiate!
    }

    private static Log getLog() {
        return LogFactory.getLog(PluginUtils.class);
    }

    public static String getPluginIdFromRequest(HttpServletRequest request) {
        dumpRequest(request);

        String pluginId;

        String pluginPath = ContextUtils.getContext()
                                        .getPluginPath();

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                           String.format("pluginPath '%s'", pluginPath));
        }

        // When the context has no plugin path, the id is the owning agent of the requested
        // service; otherwise it is the last path element, so a path of plugins/reports yields
        // reports.
        if (Utils.isVoid(pluginPath)) {
            pluginId = getAgentIdFromRequest(request);
        } else {
            pluginId = new File(pluginPath).getName();
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                           String.format("pluginId '%s'", pluginId));
        }

        return pluginId;
    }

    public static String getAgentIdFromRequest(HttpServletRequest request) {
        ServiceInfo serviceInfo = getServiceDefinitionStore().getService(
                                                                         request.getParameter("_uri"));
        // A _uri naming no known service gives a null id, which
        // PluginLicensedComponent.isRequested treats as not matching.
        if (serviceInfo != null) {
            return serviceInfo.getAgentId();
        }
        
        getLog().debug("serviceInfo is null");

        return null;
    }

    private static ServiceDefinitionStore getServiceDefinitionStore() {
        // The store is looked up through Utils.locate on first use and reused afterwards.
        if (store == null) {
            store = Utils.locate(ServiceDefinitionStore.class);
        }
        return store;
    }

    private static void dumpRequest(HttpServletRequest request) {
        // The dump walks all attributes and parameters, so it is skipped unless debug logging is
        // on.
        if (getLog().isDebugEnabled()) {

            getLog().debug("Request Dump:");

            Enumeration<String> attributeNames = request.getAttributeNames();
            while (attributeNames.hasMoreElements()) {
                String attributeName = attributeNames.nextElement();
                Object attributeValue = request.getAttribute(attributeName);
                getLog().debug("Attribute: " + attributeName + " = " + attributeValue);
            }

            Enumeration<String> parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String parameterName = parameterNames.nextElement();
                Object parameterValue = request.getParameter(parameterName);
                getLog().debug("Parameter: " + parameterName + " = " + parameterValue);
            }
        }
    }

}
