package com.raldanor.common.windowsrpc;

import java.util.Map;

/**
 * Client of the Windows RPC service, which runs commands and checks passwords on a Windows host
 * on behalf of its users (<code>EF_USE_WINDOWSRPC</code>).
 */
public interface WindowsRPC {

    /**
     * Runs a command as the given user.
     *
     * @param user the user to run the command as
     * @param command the command line
     * @param environment the environment of the command
     * @return the output of the command under the keys <code>stdout</code> and <code>stderr</code>
     * @throws RpcException if the service cannot run the command
     */
    Map<String, String> execute(String user, String command, Map<String, String> environment) throws RpcException;

    /**
     * Checks the password of the given user.
     *
     * @param user the user login
     * @param password the user password
     * @return the authentication XML answered by the service
     * @throws RpcException if the service cannot be contacted
     */
    String authenticate(String user, String password) throws RpcException;
}
