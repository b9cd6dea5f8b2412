package com.raldanor.common.strategy;

import com.raldanor.common.service.Service;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Delegate class for a list of {@link ServiceStrategy}.
 */
public class CompositeStrategy implements ServiceStrategy {

    /**
     * This holds one strategy per context name, so adding a second strategy with the same context
     * replaces the first.
     */
    private final Map<String, ServiceStrategy> strategies =
                new HashMap<String, ServiceStrategy>();

    private String toString;

    private final String context;

    /**
     *
     * @param context the name of the context
     */
    public CompositeStrategy(String context) {
        this.context = context;
    }

    @Override
    public String getContext() {
        return context;
    }

    /**
     * Executes the service by delegating the execution to the
     * <code>ServiceStrategy#execute</code> method of the strategy
     * registered for the service context.
     *
     * @param service the service
     * @param isLocal the local flag passed to the delegate strategy
     * @return the service
     * @throws ServiceExecuteException if the execution fails
     */
    @Override
    public Service execute(Service service, boolean isLocal)
            throws ServiceExecuteException {

        if (service != null) {
            final String context = service.getProperty("EF_CONTEXT");

            // The service's EF_CONTEXT property selects the delegate. A missing property looks up
            // the null key.
            final ServiceStrategy strategy = getStrategies().get(context);
            getLog().debug("found class (" + strategy + ") for context (" + context + ")");
            if (strategy != null) {
                return strategy.execute(service, isLocal);
            }
            else {
                // An unknown context is only logged. The service comes back unchanged rather than
                // failing.
                getLog().warn("No strategy for context (" + context + ")"
                        + " in service (" + service.URI() + ")");
            }
        }

        return service;
    }

    @Override
    public String toString() {
        // The text is built once and cached. Strategies added after the first call do not appear
        // in it.
        if (toString == null) {
            toString = "CompositeStrategy{";
            for (Map.Entry<String, ServiceStrategy> entry:strategies.entrySet()) {
                toString += entry.getKey() + "==" + entry.getValue() + "; ";
            }

            toString += "}";
        }
        return toString;
    }

    protected void add(ServiceStrategy strategy) {
        // Null strategies are ignored, so createStrategy failures need no check here.
        if (strategy != null) {
            getStrategies().put(strategy.getContext(), strategy);
        }
    }

    Map<String, ServiceStrategy> getStrategies() {
        return strategies;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
