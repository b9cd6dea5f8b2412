package com.raldanor.server.authorization.afs;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.AbstractAuthority;

/**
 * The <code>Authority</code>
 * 
 */
public class Authority extends AbstractAuthority {

    /**
     * The <code>Authority</code> constructor.
     *
     * @param log
     *            the Log to use
     * @param store
     *            the current <code>ServiceDefinitionStore</code>
     * @param executor
     *            the <code>ServiceExecutor</code>
     */
    public Authority(Log log, ServiceDefinitionStore store, ServiceExecutor executor) {
        super(log, store, executor);
    }

    @Override
    protected AuthorizationService createAuthorizationService() {
        // Each call returns a new service named "afs", so no service state is carried from one
        // call to the next. The name is also this authority's name.
        return new AFSAuthorizationService("afs");
    }
}
