/*
 * Service whose parameter names and values are read directly from the servlet request's own
 * parameters. Construction passes everything unchanged to AbstractService.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Concrete class for normal HTTP service
 */
class SimpleService extends AbstractService {

    SimpleService(final SpoolerRepository spoolerRepository, final AuthorizationManager aclManager, final HttpServletRequest request, final ServiceInfo service) {
        super(spoolerRepository, aclManager, request, service);
    }

    @Override
    protected Enumeration<String> findParameterNames() {
        return request().getParameterNames();
    }

    @Override
    protected String[] findValues(final String key) {
        return request().getParameterValues(key);
    }

}
