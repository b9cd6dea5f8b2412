/*
 * Runs a service on behalf of a scheduler trigger. After the parent's default parameters are set,
 * it adds EF_SCHEDULED_REQUEST=true to the environment and copies each trigger request parameter
 * into an environment entry of the same name.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;

import javax.servlet.http.HttpServletRequest;

class ScheduledService extends SimpleService {

    ScheduledService(final SpoolerRepository spoolerRepository,
                final AuthorizationManager authorizationManager,
                final HttpServletRequest request, final ServiceInfo info) {
        super(spoolerRepository, authorizationManager, request, info);
    }

    @Override
    protected void setDefaultParameters(HttpServletRequest request,
                ServiceInfo info) {

        // Runs first so that the parent's defaults are in place before the scheduling entries are
        // added.
        super.setDefaultParameters(request, info);

        setEnv("EF_SCHEDULED_REQUEST", "true");

        setEnvFromRequest(request, "EF_TRIGGER_ID");
        setEnvFromRequest(request, "EF_TRIGGER_GROUP");
        setEnvFromRequest(request,
                    "EF_TRIGGER_TIMES_FIRED");
        setEnvFromRequest(request, "EF_TRIGGER_IS_SYSTEM");
        setEnvFromRequest(request,
                    "EF_TRIGGER_PREVIOUS_RUN_TIME");
        setEnvFromRequest(request,
                    "EF_TRIGGER_CURRENT_RUN_TIME");

    }

    /**
     * Only parameters that are absent from the request are skipped; an empty value is still
     * copied.
     */
    private void setEnvFromRequest(HttpServletRequest request, String paramName) {
        String paramValue = request.getParameter(paramName);
        if (paramValue != null) {
            setEnv(paramName, paramValue);
        }
    }

}
