/*
 * Builds the login service in code rather than from a service definition. The constructor rejects
 * a null user, fixes the URI, sets the action and the ownership, chmod and version attributes,
 * then copies the root paths into environment variables. When the current context holds a request,
 * request details are copied too. The inner action is a shell submit with XML output. When the
 * ON_AGENT_SIDE attribute is set, its command falls back to the login script under the root's
 * plugins directory.
 */
package com.raldanor.server.repository;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.BaseActionInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides an implementation of a standard RaldaNor login
 * Service not defined in services.xml
 */
class LoginService extends BaseService {

    /**
     * The path is built once, when the class loads, from the root known at that moment.
     */
    private static final String EF_LOGIN_COMMAND = Utils.getEfRoot()
            + File.separator + "plugins" + File.separator + "ef"
            + File.separator + "bin" + File.separator + "ef.login";

    /**
     * Constructs a new <code>LoginService</code> object
     * @param user the user
     */
    LoginService(final User user) {
        super();
        // The null check runs before any setter, so a rejected user leaves nothing half set.
        if (user == null) {
            throw new IllegalArgumentException("Null user");
        }
        setUser(user);
        setSpooler(null);
        setURI("//com.raldanor.system/ef.login");
        setAction(action());
        setAttribute("AVOID_CHANGE_OWNERSHIP", Boolean.TRUE);
        setAttribute("AVOID_CHMOD", Boolean.TRUE);
        setAttribute("EF_VERSION", Version.VERSION);
        setDefaultVariables();
    }

    // ////////
    // ////// private methods
    // ////////

    private void setDefaultVariables() {
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());
        setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());

        // With no request in the context, only the four root variables above are set.
        final HttpServletRequest request = ContextUtils.getContext()
                .getRequest();
        if (request != null) {
            // getSession(false) never creates a session, so EF_SESSION is set only when one
            // already exists.
            if (request.getSession(false) != null) {
                setEnv("EF_SESSION", request.getSession(false).getId());
            }
            setEnv("REQUEST_URL", request.getRequestURL().toString());
            // Backslashes become forward slashes, so a path such as C:\data\x is exported as
            // C:/data/x.
            setEnv("PATH_TRANSLATED", ServerUtils
                    .getFileFromRequest(request).replace("\\", "/"));
            final String remoteAddr = request.getRemoteAddr();
            // REMOTE_HOST receives the raw address, because no name lookup is made.
            setEnv("REMOTE_HOST", remoteAddr);
            setEnv("REMOTE_ADDR", remoteAddr);
            setEnv("QUERY_STRING", request.getQueryString());
            setEnv("HTTP_REFERER", request.getHeader("referer"));
        }
    }

    // ////////
    // ////// protected methods
    // ////////

    @Override
    protected ActionInfo createAction() {
        return new LoginActionInfo();
    }

    // ////////
    // ////// internal class
    // ////////

    /**
     * This class implements an <code>ActionInfo</code> detached from the
     * <code>services.xml</code> repository.
     */
    private class LoginActionInfo extends BaseActionInfo {

        private String itsCommand;

        public LoginActionInfo() {
            super("submit", "os", null, "sh", null);
            setOutputType("text/xml");
        }

        /**
         * Returns the command. On the agent side it defaults to the ef.login
         * script when no command is set.
         * @return the command
         */
        public String command() {
            // The command is resolved lazily. On the agent side, a void command is replaced by
            // EF_LOGIN_COMMAND and kept for later calls. Elsewhere the stored value, possibly
            // null, is returned unchanged.
            if ((LoginService.this.getAttribute("ON_AGENT_SIDE") != null)
                    && Utils.isVoid(this.itsCommand)) {
                this.itsCommand = EF_LOGIN_COMMAND;
            }
            return this.itsCommand;
        }
    }

}
