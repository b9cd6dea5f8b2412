/*
 * Authenticates Windows users by running windows.auth.bat under bin() with the user name and
 * password taken from the request. init records the user or an error, handling a null request
 * explicitly. update strips surrounding double quotes from the script output.
 */
package com.raldanor.server.authorization.os;

import com.raldanor.common.User;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import javax.servlet.http.HttpServletRequest;

public class WindowsAuthorizationService extends AbstractAuthorizationService {

    private static final String AUTH_EXEC = "windows.auth.bat";


    public WindowsAuthorizationService(String name) {
        super(name);
    }

    @Override
    public void init(String uri, HttpServletRequest request) {

        super.init(uri, request);
        if(request != null) {
            setURI(uri);
            // EF_AGENT is skipped when the base init already recorded errors.
            if (!hasErrors()) {
                setEnv("EF_AGENT", uriToAgent());
            }

            String userName = request.getParameter("_username");
            if(isAllowed(userName)) {
                String password = request.getParameter("_password");
                setUser(new User(userName, password, ""));
            } else {
                // No message is added for a rejected name here; only the error flag is set.
                setError(true);
            }
            setEnv("EF_CONTEXT", name());
            setEnv("_password", "");
        } else {
            setError(true);
            addErrorMessage("Incoming Request is NULL!", this + ".init");
        }
    }

    @Override
    public void update(Process process) {
        super.update(process);

        // strip the surrounding double quotes from the script output
        if(isThereStdout()) {
            String tmp = stdoutBuffer.toString().trim();
            // Only a matching pair is removed, after trimming: output "abc" wrapped in double
            // quotes becomes abc, while text quoted on one side only is kept as trimmed.
            if(tmp.startsWith("\"") && tmp.endsWith("\"")) {
                stdoutBuffer = new StringBuilder(tmp.substring(1, tmp.length() -1));
            }
        }
    }

    @Override
    public String toString() {
        return "WindowsAuthorizationService";
    }

    @Override
    protected String createCommandScript() {
        return bin() + AUTH_EXEC;
    }

    @Override
    protected String createDefaultLogin() {
        return "";
    }

}
