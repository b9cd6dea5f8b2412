package com.raldanor.server.authorization;

import com.raldanor.common.User;
import com.raldanor.common.authorization.Authority;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.utils.ServerUtils;

import java.rmi.ConnectException;
import java.rmi.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * A generic implementation of {@link com.raldanor.common.authorization.Authority} which could be base
 * of more complex authentication methods.<br/>
 * It gets an {@link com.raldanor.common.authorization.AuthorizationService} which parses its parameters
 * and executes it accordingly, returning the result to the caller.
 * </p>
 *
 */
public abstract class AbstractAuthority implements Authority {

    private final Log itsLog;
    private final ServiceDefinitionStore itsStore;
    private final ServiceExecutor itsExecutor;

    protected AbstractAuthority(final Log log,
                                final ServiceDefinitionStore store,
                                final ServiceExecutor executor) {
        itsLog = log;
        itsStore = store;
        itsExecutor = executor;
    }

    /**
     * @return a new AuthorizationService for a single request
     */
    protected abstract AuthorizationService createAuthorizationService();

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.authorization.Authority#getUsername(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public String getUsername(final HttpServletRequest request) {

        // A fresh service is created on every call, so no state carries over between requests.
        final AuthorizationService service = createAuthorizationService();
        // An empty URI is passed because only the user is needed here, not authorization of a
        // resource.
        service.init("", request);
        final User user = service.getUser();
        // Callers get an empty string rather than null when no user is found.
        return user != null ? user.getUsername() : "";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldanor.common.authorization.Authority#authorize(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public AuthorizationService authorize(final String uri,
                                          final HttpServletRequest request,
                                          final HttpServletResponse response) {

        // The service is reassigned below with the executor's result, so only the returned object
        // reflects execution.
        AuthorizationService service = createAuthorizationService();
        service.init(uri, request);

        if (getLog().isDebugEnabled()) {
            getLog().debug("using service (" + service + ") for authentication");
        }
        if (!service.hasErrors()) {
            // a local service is executed directly, without parsing any SDF
            if (service.isLocal()) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(service + " is local");
                }
                return service.execute();
            // otherwise the service is executed through the executor
            } else {
                try {
                    // get the file to parse for defining right variable values
                    // for executing service
                    final String path = ServerUtils.getFileFromRequest(request);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug("parsing path (" + path + ")");
                    }
                    // parse the File and try to set all SDFs
                    if (!Utils.isVoid(path)) {
                        try {
                           itsStore.parseSDF(path);
                        } catch (final SdfParsingException spe) {
                            getLog().error("Could not parse path (" + path + ")", spe);
                            // A parse failure stops before execution and returns a NoService
                            // carrying the original service name.
                            return new NoService(
                                    service.name(),
                                    "Couldn't parse Service Definiton File (" + path + ")",
                                    toString() + ".authorize"); //$NON-NLS-1$
                        }
                    }
                    // execute service
                    service = (AuthorizationService) itsExecutor.execute(service);

                } catch (final ServiceExecuteException see) {
                    // Starting from "" means a null exception message becomes the text "null"
                    // through string concatenation.
                    String message = "";

                    // These are the java.rmi exception types, so only causes of those classes get
                    // the specific messages.
                    if (see.getCause() instanceof ConnectException) {
                        message += "It seems that your Agent is down.\nPlease contact your RaldaNor Administrator.";
                    } else if (see.getCause() instanceof UnknownHostException) {
                        message += "It seems that the hostname used to contact your Agent is incorrect.\n" +
                                "Please contact your RaldaNor Administrator.";
                    } else {
                        message += see.getMessage();
                    }

                    // If execute threw, service still holds the unexecuted instance, so its name
                    // is used here.
                    return new NoService(service.name(), message, toString() + ".authorize"); //$NON-NLS-1$
                }
                return service;
            }
        } else {

            if (getLog().isInfoEnabled()) {
                getLog().info("service (" + service.URI() + ") contains errors: " + service.toNode());
            }
            // A service with errors is returned unexecuted, so callers must check hasErrors
            // themselves.
            return service;
        }

    }

    /**
     *
     * @return the log of this authority
     */
    protected Log getLog() {
        return itsLog;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // This value tags the origin of every NoService, so subclasses report their own class
        // name.
        return getClass().getName();
    }

}
