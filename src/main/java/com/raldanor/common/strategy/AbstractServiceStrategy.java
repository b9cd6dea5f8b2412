/*
 * Base for the concrete service strategies. It holds a non-null context name. Its final execute
 * logs the service, puts EF_ROOT and an expanded EF_PLUGIN_PATH into the service environment, and
 * then hands off to the subclass doExecute. Subclasses supply doExecute and the super user name.
 * isSuperUserRunningJVM compares that name with the JVM's user.name property.
 */
package com.raldanor.common.strategy;

import static com.raldanor.common.utils.Utils.expand;
import static com.raldanor.common.utils.Utils.getEfRoot;
import static com.raldanor.common.utils.Utils.isVoid;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.Service;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Traced;

import java.util.Random;

/**
 * Implements common function of all services.
 */
public abstract class AbstractServiceStrategy implements ServiceStrategy {

    /**
     * The username of the user who owns this JVM.
     */
    protected static final String JVM_OWNER =
            System.getProperty("user.name");

    /**
     * One generator is shared by all instances. getUniqueID returns its next int as decimal text,
     * so a value can carry a leading minus sign, e.g. "-42".
     */
    private final static Random RANDOM = new Random();

    private final String context;

    /**
     *
     * @param context the context
     */
    public AbstractServiceStrategy(String context) {
        // A null context is rejected here, so getContext never returns null. CompositeStrategy.add
        // uses that value as the map key under which this strategy is registered.
        if (context == null) {
            throw new IllegalArgumentException("Null context");
        }

        this.context = context;
    }

    /**
     *
     * @return the logging system
     */
    protected Log getLog() {
        // The log is looked up on each call with the runtime class, so messages carry the concrete
        // subclass name rather than this base class.
        return LogFactory.getLog(getClass());
    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     *
     * @return the unique id
     */
    protected synchronized String getUniqueID() {
        return Integer.toString(RANDOM.nextInt());
    }

    @Override
    @Traced(tag = "{$name}.execute")
    public final Service execute(Service service, boolean isLocal)
            throws ServiceExecuteException {
        // dumpService builds the service description only when debug logging is on.
        dumpService(service);

        if (service.getSpooler() != null) {
            getLog().debug("synchronized spooler: new dir (" +
                    service.getSpooler().getWorkingDirectory() + ")");
        }

        // EF_ROOT is put into the service environment before doExecute runs, so every subclass
        // sees it without setting it itself.
        final String root = getEfRoot();
        service.setEnv("EF_ROOT", root);

        // The plugin path is copied into the environment only when the property is non-void, and
        // its value is first passed through expand.
        final String pp = service.getProperty("EF_PLUGIN_PATH");
        if (!isVoid(pp)) {
            service.setEnv("EF_PLUGIN_PATH", expand(pp));
        }

        getLog().debug("set EF_ROOT in environment");

        // The isLocal flag reaches subclasses as doExecute's synchronous parameter.
        return doExecute(service, isLocal);
    }

    private void dumpService(Service service) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("executing service"
                    + " (" + getServiceInfo(service) + ")");
        }
    }

    /**
     * A service that is an AuthorizationService gets "(AUTHENTICATION phase)" appended to its URI
     * in the debug line. Any other service shows only its URI.
     */
    private static String getServiceInfo(Service service) {
        final String serviceInfo =
                (service instanceof AuthorizationService) ?
                "(AUTHENTICATION phase)" : "";

        return service.URI() + serviceInfo;
    }

    protected abstract Service doExecute(Service service, boolean synchronous)
            throws ServiceExecuteException;

    protected boolean isSuperUserRunningJVM() {
        // A void user.name property gives false before any comparison with the super user name.
        if (!isVoid(JVM_OWNER) && JVM_OWNER.equals(getSuperUser())) {
            return true;
        }

        return false;
    }

    /**
     *
     * @return the SuperUser user name.
     */
    protected abstract String getSuperUser();
}
