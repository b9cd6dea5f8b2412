package com.raldanor.common.strategy;

import static com.raldanor.common.utils.Utils.getProperty;
import static com.raldanor.common.utils.Utils.isTrue;
import static com.raldanor.common.utils.Utils.isVoid;

import com.raldanor.cache.CacheManager;
import com.raldanor.common.strategy.os.CygwinStrategy;
import com.raldanor.common.strategy.os.UnixStrategy;
import com.raldanor.common.strategy.os.WindowsRPCStrategy;
import com.raldanor.common.strategy.os.WindowsStrategy;
import com.raldanor.common.strategy.scriptlet.ScriptletStrategy;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.windowsrpc.WindowsRPC;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates service execution strategies depending on the context name that
 * identify the type of service. RaldaNor service strategies implement the
 * strategy pattern for service execution. This class captures the algorithms to
 * determine and access the specific strategy to use to execute a service on a
 * particular operating system.
 */
public class ServiceStrategyFactory {

    /**
     * A hash map where to cache strategies. Only one instance of each strategy
     * is usually created for each agent.
     */
    private final Map<String, CompositeStrategy> strategies =
                new HashMap<String, CompositeStrategy>();

    /**
     * Used to produce strategies name for the current agent.
     */
    private ContextProducer producer;

    /**
     * This and the next flag are read once at construction. Later property changes need a new
     * factory.
     */
    private final boolean isCygwin;

    private final boolean isWindowsRPC;

    /**
     * Creates a new service strategy factory that uses the
     * {@link PropertiesContextProducer} utility class to read the RaldaNor
     * configuration properties and produce the strategies to be
     * used to run an RaldaNor service.
     */
    public ServiceStrategyFactory() {
        setContextProducer(new PropertiesContextProducer(getLog()));

        this.isCygwin = isTrue(getProperty("EF_USE_CYGWIN"));
        this.isWindowsRPC = isTrue(getProperty("EF_USE_WINDOWSRPC"));
    }

    /**
     * Sets the context producer that is used to read context list
     *
     * @param producer the producer to set
     */
    public void setContextProducer(ContextProducer producer) {
        this.producer = producer;
    }

    /**
     * Returns the service strategies for the specified context name. The
     * strategies are created and cached for reuse.
     *
     * @param context the name of the context to find the strategies.
     * @return the service strategy list
     */
    public ServiceStrategy create(String context) {
        // A void context returns null and is never cached.
        CompositeStrategy result = null;

        if (!isVoid(context)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("searching strategy for (" + context + ")");
            }

            // There is one CompositeStrategy per context string, and later calls reuse the same
            // instance.
            result = strategies.get(context);
            if (result == null) {
                getLog().debug("no cache hit, creating new strategy");
                result = new CompositeStrategy(context);

                // The context name is passed as the agent to the producer. With
                // PropertiesContextProducer only "RaldaNorAgent" yields configured strategies,
                // and any other context gets only the defaults.
                addSystemStrategies(result, context);

                strategies.put(context, result);
            }
        }

        return result;
    }

    private ContextIterator getContext(String agent) {
        ContextIterator it = ContextIterator.NULL_ITERATOR;

        // Without a producer, only the default strategies are installed.
        if (producer != null) {
            it = producer.produce(agent);
        }

        return it;
    }

    protected ServiceStrategy createOsStrategy() {
        ServiceStrategy s = null;

        if (Utils.isWindows()) {
            // If both flags are set, Cygwin takes precedence over WindowsRPC.
            if (isCygwin) {
                // Emulates UNIX strategy on Windows
                s = new CygwinStrategy(ServiceStrategy.OS);
            } else if (isWindowsRPC) {
                s = new WindowsRPCStrategy(ServiceStrategy.OS, Utils.locate(WindowsRPC.class),
                        Utils.locate(CacheManager.class));
            } else {
                s = new WindowsStrategy(ServiceStrategy.OS);
            }
        } else {
            s = new UnixStrategy(ServiceStrategy.OS);
        }

        return s;
    }

    protected ScriptletStrategy createScriptletStrategy() {
        return new ScriptletStrategy(ServiceStrategy.SCRIPTLET,
                Utils.locate(CacheManager.class),
                Utils.locate(SourceFactory.class));
    }

    private ServiceStrategy createStrategy(String context, String className) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("context(" + context + "), class(" + className + ")");
        }

        ServiceStrategy strategy = null;

        try {
            // The class must have a public constructor taking a single String. Any failure is
            // logged and returns null, and that strategy is then skipped.
            Class<ServiceStrategy> clazz = (Class<ServiceStrategy>) Class.forName(className);
            Constructor<ServiceStrategy> constructor =
                    clazz.getConstructor(new Class[] {String.class});
            // The context name passed here becomes the strategy's key inside the
            // CompositeStrategy.
            strategy = constructor.newInstance(context);
        } catch (Exception e) {
            getLog().warn("while creating class (" + className + ")", e);
        }

        return strategy;
    }

    private void addSystemStrategies(CompositeStrategy result, String context) {
        boolean systemOsFound = false;
        boolean systemScriptletFound = false;

        final ContextIterator it = getContext(context);
        while (it.hasNext()) {
            final Context strat = it.next();
            // Matching ignores case, so a configured "OS" also suppresses the default. The flag is
            // set before creation, so if the configured class fails to load, no os strategy is
            // installed.
            if (ServiceStrategy.OS.equalsIgnoreCase(strat.name())) {
                systemOsFound = true;
            }

            if (ServiceStrategy.SCRIPTLET.equalsIgnoreCase(strat.name())) {
                systemScriptletFound = true;
            }

            final ServiceStrategy aStrategy =
                            createStrategy(strat.name(), strat.className());
            if (aStrategy != null) {
                result.add(aStrategy);
            }
        }

        // Add default implementation of the "os" context.
        if (!systemOsFound) {
            result.add(createOsStrategy());
            getLog().debug("installed system OS strategy");
        }

         // Add default implementation of the "script" context.
        if (!systemScriptletFound && Utils.makeUtils().onServerSide()) {
            result.add(createScriptletStrategy());
            getLog().debug("installed system SCRIPTLET strategy");
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
