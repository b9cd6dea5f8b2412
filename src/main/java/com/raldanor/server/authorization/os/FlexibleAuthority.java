/*
 * Builds authorities whose name is chosen by the caller instead of being fixed. Each serves
 * requests through a flexible operating-system service carrying that same name. The name is
 * checked once at construction and reused for every service the factory method creates.
 */
package com.raldanor.server.authorization.os;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;

/**
 * An authority backed by a {@link FlexibleOperatingSystemAuthorizationService}
 * registered under the given authority name.
 */
public class FlexibleAuthority extends AbstractAuthority {

    private String authorityName = "";

    public FlexibleAuthority(final Log log, final ServiceDefinitionStore serviceStore, final ServiceExecutor executor, String authorityName)
    {	
        super(log, serviceStore, executor);
        // Utils.isVoid rejects the name here, and the exception aborts construction, so a service
        // is never created with an empty name.
        if ( Utils.isVoid(authorityName) )
            throw new IllegalArgumentException("Empty authority name");

        this.authorityName = authorityName;
    }

    @Override
    protected AuthorizationService createAuthorizationService() {
        AuthorizationService result = new FlexibleOperatingSystemAuthorizationService(this.authorityName);
        return result;
    }

}
