/*
 * Stand-in for the client of the Windows RPC service (an outside Windows host service that is not
 * available here). It contacts no server: every call fails with an RpcException naming the
 * server configured in ef.windows.rpc.serverurl.
 */
package com.raldanor.common.windowsrpc;

import com.raldanor.common.utils.Utils;

import java.util.Map;

/**
 * The Windows RPC client registered when <code>EF_USE_WINDOWSRPC</code> is true (see the note at
 * the top of this file).
 */
public class DefaultWindowsRPC implements WindowsRPC {

    @Override
    public Map<String, String> execute(String user, String command, Map<String, String> environment) throws RpcException {
        // Always throws: no command runs and the environment map is never read.
        throw unavailable("execute a command as user (" + user + ")");
    }

    @Override
    public String authenticate(String user, String password) throws RpcException {
        // Always throws, so the password is never checked; only the user name goes into the
        // message.
        throw unavailable("authenticate user (" + user + ")");
    }

    /**
     * Builds the exception without throwing it, and each method throws what it gets back. The
     * server url is read from the property on every failure, so the message shows the current
     * setting.
     */
    private RpcException unavailable(String what) {
        return new RpcException("Unable to " + what + ": the Windows RPC service ("
                + Utils.getProperty("ef.windows.rpc.serverurl") + ") is not available");
    }
}
