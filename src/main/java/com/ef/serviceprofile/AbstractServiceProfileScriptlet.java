/*
 * Runs a service profile scriptlet in two steps, the option checks and then the subclass's
 * runReal, and turns an error emitted during either step into the EFErrorException the scriptlet
 * framework sees. emitError throws a private unchecked exception, so a subclass can stop from any
 * depth without declaring checked exceptions; run catches it and converts the ServiceProfileError
 * it carries. The agent and service ids are read once in the constructor, while the profiles
 * folder is built from EF_DATA_ROOT on each call.
 */
package com.ef.serviceprofile;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Base of the service profile scriptlets. A profile belongs to the service named by the "agentId"
 * and "serviceId" properties and is kept under $EF_DATA_ROOT/plugins/service-profile/profiles.
 * {@link #run()} checks the options, then runs the scriptlet; {@link #emitError} stops the run
 * with the given error.
 */
public abstract class AbstractServiceProfileScriptlet extends AbstractScriptlet {

    private static final String PROFILES_DIR = "/plugins/service-profile/profiles";

    protected final String agentId;

    protected final String serviceId;

    public AbstractServiceProfileScriptlet(final ScriptletEnvironment raldanor) {
        super(raldanor);
        this.agentId = getProperty("agentId");
        this.serviceId = getProperty("serviceId");
    }

    public final Element run() throws EFErrorException {
        try {
            checkOptions();
            return runReal();
        } catch (EmittedError e) {
            // Only errors raised through emitError are converted here; any other runtime exception
            // passes through unchanged.
            throw e.error.toException();
        }
    }

    protected abstract Element runReal();

    /**
     * Stops the run unless the agent and the service are given as plain names (they name folders).
     */
    protected void checkOptions() {
        if (!isName(agentId) || !isName(serviceId)) {
            emitError(new ServiceProfileError("The service has not been specified"));
        }
    }

    /**
     * Stops the run: {@link #run()} ends with the error.
     */
    protected final void emitError(final ServiceProfileError error) {
        throw new EmittedError(error);
    }

    protected final String getProfilesDir() {
        // Plain concatenation: an EF_DATA_ROOT of "/data" gives
        // "/data/plugins/service-profile/profiles", and a root ending in "/" gives a double slash.
        return getProperty("EF_DATA_ROOT") + PROFILES_DIR;
    }

    protected final Log getLog() {
        return raldanor().getLog("service-profile");
    }

    private static boolean isName(final String value) {
        // Accepts a value only if it is not void, does not start with a dot and equals its own
        // last path element, so "svc" passes while "a/svc", ".." and ".hidden" fail and the id
        // always names one folder directly.
        return !EfUtils.isVoid(value) && !value.startsWith(".") && new File(value).getName().equals(value);
    }

    /** Carries an emitted error out of the run. */
    private static final class EmittedError extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final transient ServiceProfileError error;

        EmittedError(final ServiceProfileError error) {
            super(error.getMessage());
            this.error = error;
        }
    }
}
