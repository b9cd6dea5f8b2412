/*
 * Static helpers shared by the request filters. setPluginPath works out which file a request
 * refers to. It prefers the file of the service named by the "_uri" parameter and otherwise uses
 * the file derived from the request. When that file is an ".xml" definition, it records the plugin
 * root both as a request attribute and in the current context. addCache gives each HTTP session
 * one cache, stored under CACHE, and hands it to the located CacheManager on every call.
 */
package com.raldanor.server.filter;

import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.MapCache;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class FilterUtils {

    /**
     * Session attribute key under which addCache keeps the per-session cache.
     */
    public static final String CACHE = "com.raldanor.server.filter.RaldaNorCacheFilter."
            + "CACHE";
    private static final String URI = "_uri";

    private FilterUtils() {
    }

    /**
     * True only for a non-void path ending in ".xml": "a/b/form.xml" gives true, while
     * "a/b/page.html" or null give false.
     */
    private static boolean isSDF(final String path) {
        if (! Utils.isVoid(path) && path.endsWith(".xml")) {
            return true;
        }
        return false;
    }

    public static void setPluginPath(final HttpServletRequest request) {
        String filePath = null;
        final String uri = request.getParameter(URI);
        if (!Utils.isVoid(uri)) {
            final ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
            // A URI the store does not know leaves filePath null, so the request-derived file
            // below is used instead.
            final ServiceInfo serviceInfo = store.getService(uri);
            if (serviceInfo != null) {
                filePath = serviceInfo.getFile();
            } else {
                getlog().info("The service with URI (" + uri + ") has not been loaded");
            }
        }
        if (Utils.isVoid(filePath)) {
            filePath = ServerUtils.getFileFromRequest(request, false);
        }
        getlog().debug("plugin path (" + filePath + ")");
        if (isSDF(filePath)) {
            filePath = Utils.findPluginRoot(filePath);
            getlog().debug("EF_PLUGIN_PATH (" + filePath + ")");
            if (filePath != null) {
                request.setAttribute("EF_PLUGIN_PATH", filePath);
                ContextUtils.getContext().setPluginPath(filePath);
                // The calling plugin path is always taken from the request's own file, even when
                // the plugin path came from the "_uri" service.
                ContextUtils.getContext().setCallingPluginPath(Utils.findPluginRoot(ServerUtils
                        .getFileFromRequest(request, false)));
            }
        } else {
            // Non-definition paths clear any attribute left from earlier; when findPluginRoot
            // returns null, the attribute is neither set nor removed.
            request.removeAttribute("EF_PLUGIN_PATH");
        }
    }

    public static boolean isHTTPRequest(final ServletRequest request) {
        return request instanceof HttpServletRequest;
    }

    public static Cache addCache(final HttpServletRequest request) {
        // getSession() without arguments creates a session when none exists, so a cache is always
        // bound to a session.
        final HttpSession session = request.getSession();
        Cache cache = (Cache) session.getAttribute(CACHE);
        getlog().debug("found cache (" + cache + ") in session");
        if (cache == null) {
            cache = new MapCache();
            session.setAttribute(CACHE, cache);
            getlog().debug("added cache (" + cache + ") to session");
        }
        // Runs on every call, not only when the cache is new, so the manager receives this
        // session's cache on each request.
        Utils.locate(CacheManager.class).set(cache);
        return cache;
    }

    private static Log getlog() {
        return LogFactory.getLog(FilterUtils.class);
    }

}
