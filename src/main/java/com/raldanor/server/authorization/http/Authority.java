/*
 * Supplies the authority whose authorization service relies on the web server's HTTP
 * authentication; the log, store and executor pass to AbstractAuthority unchanged, and only the
 * service factory differs.
 */
package com.raldanor.server.authorization.http;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;

public class Authority extends AbstractAuthority {

    public Authority(final Log log, final ServiceDefinitionStore serviceStore, final ServiceExecutor executor) {
        super(log, serviceStore, executor);
    }

    @Override
    protected AuthorizationService createAuthorizationService() {
        return new HttpAuthorizationService("http");
    }

}
