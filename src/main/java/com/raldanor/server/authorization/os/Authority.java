/*
 * Chooses the operating-system authorization service for the host platform, always under the name
 * "os". On Windows, the EF_USE_WINDOWSRPC property selects between an RPC-backed service built
 * around the located WindowsRPC instance and a batch-script service. Every other platform gets the
 * generic script-based service.
 */
package com.raldanor.server.authorization.os;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.windowsrpc.WindowsRPC;
import com.raldanor.server.authorization.AbstractAuthority;

public class Authority extends AbstractAuthority {

    public Authority(final Log log, final ServiceDefinitionStore serviceStore, final ServiceExecutor executor) {
        super(log, serviceStore, executor);
    }

    @Override
    protected AuthorizationService createAuthorizationService() {

        AuthorizationService result = null;

        if (Utils.isWindows()) {
            if(Utils.isTrue(Utils.getProperty("EF_USE_WINDOWSRPC"))) {
                result = new WindowsRPCAuthenticationService("os", Utils.locate(WindowsRPC.class));
            } else {
            result = new WindowsAuthorizationService("os");
            }
        } else {
            // Non-Windows hosts always take this branch, whatever EF_USE_WINDOWSRPC says.
            result = new OperatingSystemAuthorizationService("os");
        }

        return result;
    }

}
