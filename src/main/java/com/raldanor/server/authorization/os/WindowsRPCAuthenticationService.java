/*
 * Authenticates the current user through a WindowsRPC call, then lets the inherited execute finish
 * the work. On success the reply text replaces stdoutBuffer. On an RpcException the code is set to
 * 1 and an error message is added. Either way, the superclass execute then sees the outcome in
 * that shared state.
 */
package com.raldanor.server.authorization.os;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.windowsrpc.RpcException;
import com.raldanor.common.windowsrpc.WindowsRPC;

class WindowsRPCAuthenticationService extends OperatingSystemAuthorizationService {

    private final WindowsRPC itsWindowsRPC;

    WindowsRPCAuthenticationService(String serviceName, WindowsRPC windowsRPC) {

        super(serviceName);
        // A null client is rejected here, so execute can call it without checks.
        if (windowsRPC == null) {
            throw new IllegalArgumentException("Null WindowsRPC");
        }
        itsWindowsRPC = windowsRPC;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public AuthorizationService execute() {

        try {

            final String result = itsWindowsRPC.authenticate(getUser().getUsername(), getUser().getPassword());
            if (getLog().isDebugEnabled()) {
                getLog().debug("authentication XML (" + result + ")");
            }
            stdoutBuffer = new StringBuilder(result);
        } catch (RpcException re) {

            final String message = "error contacting remote service";
            getLog().error(message, re);
            setCode(1);
            addErrorMessage("The authentication process failed, " +
                    message, this + ".execute");
        }

        return super.execute();

    }

    @Override
    protected String createDefaultBin() {
        return "";
    }

    @Override
    public String toString() {
        return "WndowsRPCAuthenticationService";
    }

}
