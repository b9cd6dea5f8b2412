/*
 * Picks a Service implementation for each servlet request and keeps a cache of services keyed by
 * ServiceInfo. The create method first tries the cache when the info's TTL is positive, then
 * builds a Simple, Multipart or Scheduled service from the request. Any service that reports
 * errors is returned wrapped in an ErrorService instead. create never stores what it builds, so a
 * service is cached only when a caller later passes it to add. Cache reads and writes both lock
 * the ServiceMap, because a plain HashMap is shared across requests.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Default implementation of the ServiceFactory interface
 *
 */
public class DefaultServiceFactory implements ServiceFactory {
    private static final String NO_UPLOAD_MESSAGE = "Could not upload your file from WEB\nPlease contact your RaldaNor Administrator";
    private static final String CREATION_ERROR_MESSAGE = "Encountered an error while creating your service\nPlease contact your RaldaNor Administrator";

    private final AuthorizationManager authorizationManager;

    /**
     * Also the lock object for get and addImpl; it is only touched inside synchronized blocks on
     * itself.
     */
    private final ServiceMap services = new ServiceMap();

    public DefaultServiceFactory(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    /*
     * returns the services type with respect to the passed HttpServletRequest
     */
    private ServiceType getServiceType(HttpServletRequest request) {
        // The scheduled attribute is checked first, so a scheduled request with a multipart body
        // still becomes Scheduled; anything else without a matching content type stays Simple.
        ServiceType serviceType = ServiceType.Simple;
        if (request.getAttribute("EF_SCHEDULED_REQUEST") != null) {
            serviceType = ServiceType.Scheduled;
        } else {
            String contentType = request.getContentType();
            if (contentType != null && isMultipartContent(contentType)) {
                serviceType = ServiceType.Multipart;
            }
        }
        return serviceType;
    }

    /*
     * Wraps the passed Service with an ErrorService appropriately setting the error message
     */
    private static Service wrapWithErrorService(Service service, String defaultErrorMsg) {
        // The service's own error text wins; the default is used only when Utils.isVoid rejects
        // that text.
        String errorMsg = !Utils.isVoid(service.getErrorMessage()) ? service.getErrorMessage() : defaultErrorMsg;
        return new ErrorService(errorMsg, null, null, null, null, service);
    }

    /**
     * Check if the passed content type represents a multipart upload
     *
     * @param contentType String
     * @return boolean
     */
    private boolean isMultipartContent(String contentType) {
        // Matching is a case-sensitive prefix test, so "multipart/form-data; boundary=xyz" counts
        // as multipart, but "Multipart/Form-Data" does not.
        if (contentType.startsWith("multipart/form-data") || contentType.startsWith("multipart/related") || contentType.startsWith("application/dime")) {
            return true;
        }
        return false;
    }

    @Override
    public Service create(final SpoolerRepository spoolerRespository, final HttpServletRequest request, final ServiceInfo info) {

        Service service = null;

        // A TTL of zero or less skips the cache, so such requests always get a freshly built
        // service.
        if (info.TTL() > 0) { // could be access from cache
            // On a hit, ServiceMap.find has already marked the service reusable, or has evicted
            // the entry and returned null if the info can no longer live.
            service = get(info);
            if (service != null) {
                getLog().debug("cache hit for URI (" + info.getURI() + ")");
                return service;
            }
        }

        switch (getServiceType(request)) {
            case Simple:
                service = new SimpleService(spoolerRespository, authorizationManager, request, info);
                if (service.hasErrors()) {
                    // Creation failures are returned wrapped in an ErrorService, not thrown, so
                    // the caller always gets a Service to run.
                    service = wrapWithErrorService(service, CREATION_ERROR_MESSAGE);
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("created new SimpleService, uri (" + info.getURI() + ")");
                    }
                }
                break;
            case Multipart:
                service = new MultipartService(spoolerRespository, authorizationManager, request, info);
                if (service.hasErrors()) {
                    service = wrapWithErrorService(service, NO_UPLOAD_MESSAGE);
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("created new MultipartService, uri (" + info.getURI() + ")");
                    }
                }
                break;
            case Scheduled:
                service = new ScheduledService(spoolerRespository, authorizationManager, request, info);
                if (service.hasErrors()) {
                    service = wrapWithErrorService(service, CREATION_ERROR_MESSAGE);
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("created new ScheduledService, uri (" + info.getURI() + ")");
                    }
                }
                break;
            // getServiceType returns only the three constants handled above, so this branch is not
            // reached with the current enum.
            default:
                getLog().warn("Unexpected service type");
                break;
        }

        return service;
    }

    /*
     * Gets the service associated with the passed ServiceInfo if any, null otherwise
     */
    private Service get(ServiceInfo info) {
        Service service;
        synchronized (services) {
            service = services.find(info);
        }
        return service;
    }

    /*
     * Adds the passed service to the pool, associated with the passed ServiceInfo
     */
    private void addImpl(ServiceInfo info, Service service) {
        synchronized (services) {
            services.add(info, service);
        }
    }

    @Override
    public void add(ServiceInfo info, Service service) {
        // Mirrors the TTL test in create, so only services whose info allows caching can ever be
        // found by get.
        if (info.TTL() > 0) { // could be added to cache
            addImpl(info, service);
        }
    }

    private Log getLog() {
        // Looked up on every call with the runtime class, so a subclass logs under its own name.
        return LogFactory.getLog(getClass());
    }

    /**
     *
     * implementation of the map for the pool ServiceInfo -> Service
     */
    private static class ServiceMap extends HashMap<ServiceInfo,Service> {
        ServiceMap() {
            super();
        }

        void add(ServiceInfo info, Service service) {
            super.put(info, service);
        }

        Service find(ServiceInfo info) {
            Service s = super.get(info);
            if (s != null) {
                // Liveness is judged from the info passed in, and an expired entry is removed so
                // later lookups miss at once.
                if (!info.canLive()) {
                    super.remove(info);
                    s = null;
                } else {
                    s.setReuseable(true);
                }
            }
            return s;
        }
    }

    /**
     *
     * the service type enum
     */
    enum ServiceType {
        Simple,
        Multipart,
        Scheduled,
    }
}
