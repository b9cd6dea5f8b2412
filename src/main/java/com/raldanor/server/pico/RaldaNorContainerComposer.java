/*
 * Builds the application's PicoContainer when composed with a ServletContext scope: it installs
 * the server utilities, sets up logging, registers the base components, then the edition-specific
 * RaldaNor class with its spooler repository, store and post-processor, and finally the license
 * components. The edition key comes from the license ("ent" for enterprise, otherwise the
 * lowercased product suffix), is mapped through ENGINFRAMES to a class name, and falls back along
 * VERSIONS when that class cannot be loaded. STORES is then looked up by the class that actually
 * loaded. Most components are registered by class and built lazily by Pico, but a few lookups
 * during composition instantiate components early, so the order of registration matters. Failing
 * to load any edition class or its store, to create the repository directory, or to find the
 * processor configuration stops startup with an Error.
 */
package com.raldanor.server.pico;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.AuthorizationManagerImpl;
import com.raldanor.agent.AgentCreator;
import com.raldanor.agent.DefaultAgentCreator;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.ExecutionContextCacheManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.license.DefaultRaldaNorSessionManager;
import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.LicenseChecker;
import com.raldanor.common.license.LicenseConstants;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicenseTable;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.license.LicenseValidator;
import com.raldanor.common.license.LicensedComponentTable;
import com.raldanor.common.license.TokenAllocationTable;
import com.raldanor.common.messagebus.DefaultMessageBus;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.service.DefaultServiceExecutor;
import com.raldanor.common.service.DefaultServiceParserFactory;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.strategy.scriptlet.Performance;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.FallbackFileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DefaultDocumentCache;
import com.raldanor.common.utils.xml.DefaultStylesheetCacheFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.FixedStylesheetCacheFactory;
import com.raldanor.common.utils.xml.JAXPParser;
import com.raldanor.common.utils.xml.JAXPTransformer;
import com.raldanor.common.utils.xml.StylesheetCacheFactory;
import com.raldanor.common.windowsrpc.DefaultWindowsRPC;
import com.raldanor.common.windowsrpc.WindowsRPC;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.server.DefaultUserPreferencesManager;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.authorization.AccountLocker;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.authorization.DefaultAccountLocker;
import com.raldanor.server.enterprise.FullDataStructureProvider;
import com.raldanor.server.enterprise.HazelcastDataStructuresProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.raldanor.server.services.DefaultServiceFactory;
import com.raldanor.server.spoolers.DefaultSpoolerFactory;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.nanocontainer.integrationkit.ContainerComposer;
import org.picocontainer.MutablePicoContainer;

/**
 * <p>
 * Implements factory design pattern for RaldaNor components.
 * </p>
 * <p>
 * Basically registers classes in Pico container and map from the
 * configured container
 * </p>
 * <p>
 * Classes involved:
 * </p>
 * <ul>
 * <li>{@link RaldaNorPostProcessor} - responsible for running input processors
 * </li>
 * <li>{@link DocumentCache} - caches documents
 * </ul>
 *
 */
public class RaldaNorContainerComposer implements ContainerComposer {
    /***************************************************************************
     * see {@link #VERSIONS}
     **************************************************************************/
    private static final Map<String, String> ENGINFRAMES = new HashMap<String, String>(5);
    /***************************************************************************
     * Maps {@link RaldaNor} versions in a <b>fallback order</b>: if one class
     * is not found the next one is used
     **************************************************************************/
    private static final Map<String, String> VERSIONS;
    /***************************************************************************
     * see {@link ServiceDefinitionStore}
     **************************************************************************/
    private static final Map<String, String> STORES;
    /***************************************************************************
     * see SpoolerReaper
     **************************************************************************/
    private static final Map<String, String> REAPERS;
    static {
        // Maps each edition key to the RaldaNor class that is tried first for it.
        ENGINFRAMES.put("ent", "com.raldanor.server.enterprise.RaldaNor");
        // These keys must equal what findRaldaNorVersion returns; a product suffix that is not one
        // of them makes the lookup give null and ends in the Error thrown by loadRaldaNor.
        ENGINFRAMES.put("pro", "com.raldanor.server.repository.pro.RaldaNor");
        ENGINFRAMES.put("std", "com.raldanor.server.repository.std.RaldaNor");
        ENGINFRAMES.put("elements", "com.raldanor.server.repository.elements.RaldaNor");
        // Fallback chain for keys whose class fails to load: ent and elements go to pro, pro goes
        // to std, and std ends the chain. Keep the chain acyclic, or loadRaldaNor could loop
        // forever.
        VERSIONS = new HashMap<String, String>(5);
        VERSIONS.put("ent", "pro");
        VERSIONS.put("pro", "std");
        VERSIONS.put("std", null);
        VERSIONS.put("elements", "pro");
        // Keyed by the full class name rather than the edition key, so a fallback store follows
        // the class that loaded: "ent" falling back to pro loads the pro RaldaNor and gets
        // ProfessionalServiceDefinitionStore.
        STORES = new HashMap<String, String>(5);
        STORES.put("com.raldanor.server.repository.std.RaldaNor",
                "com.raldanor.server.repository.std.StandardServiceDefinitionStore");
        STORES.put("com.raldanor.server.repository.pro.RaldaNor",
                "com.raldanor.server.repository.pro.ProfessionalServiceDefinitionStore");
        STORES.put("com.raldanor.server.enterprise.RaldaNor",
                "com.raldanor.server.enterprise.EnterpriseServiceDefinitionStore");
        STORES.put("com.raldanor.server.repository.elements.RaldaNor",
                "com.raldanor.server.repository.elements.ElementsServiceDefinitionStore");
        // Every edition class maps to the same DefaultSpoolerReaper, and the key set is the same
        // as in STORES.
        REAPERS = new HashMap<String, String>(5);
        REAPERS.put("com.raldanor.server.repository.std.RaldaNor",
                "com.raldanor.server.repository.DefaultSpoolerReaper");
        REAPERS.put("com.raldanor.server.repository.pro.RaldaNor",
                "com.raldanor.server.repository.DefaultSpoolerReaper");
        REAPERS.put("com.raldanor.server.enterprise.RaldaNor",
                "com.raldanor.server.repository.DefaultSpoolerReaper");
        REAPERS.put("com.raldanor.server.repository.elements.RaldaNor",
                "com.raldanor.server.repository.DefaultSpoolerReaper");
    }

    /**
     * Maps concrete classes to {@link RaldaNor} interfaces.
     */
    public void composeContainer(MutablePicoContainer container, Object compositionScope) {
        // A null container fails fast, before any static state such as Utils is touched.
        if (container == null) {
            throw new IllegalArgumentException("The container can not be NULL");
        }
        // Only a ServletContext scope triggers registration; any other scope, including null,
        // registers nothing and only reaches the message at the end.
        if (compositionScope instanceof ServletContext) {
            ServletContext servletContext = (ServletContext) compositionScope;
            // Strips only the first slash, so "/raldanor" becomes "raldanor" and a root
            // context "" stays "".
            Utils.loadUtils(new ServerUtils(servletContext.getContextPath().replaceFirst("/", "")));
            // Installed before any component registration, so the getLog call inside
            // registerBaseComponents already goes through the configured logger manager.
            registerLoggerManager(container);
            // Reads EF_USE_WINDOWSRPC through Utils.getProperty, so it relies on the ServerUtils
            // loaded just above; it also registers SourceFactory, which registerPostProcessor
            // instantiates later during this same composition.
            registerBaseComponents(container);
            // this is very important, if not initialized, all the utils methods
            // will be void
            ServerUtils utils = (ServerUtils) Utils.makeUtils();
            // The cast throws ClassCastException if Utils.makeUtils returns anything but a
            // ServerUtils; setup receives the servlet context only after the base components are
            // registered.
            utils.setup(servletContext);
            // define the static service locator
            Utils.setServiceLocator(new PicoLocator(container));
            // Each binding maps a key to an implementation class; Pico builds the instance on
            // first lookup and injects constructor dependencies by type, and a key may be
            // registered only once per container.
            container.registerComponentImplementation(FullDataStructureProvider.class,
                    HazelcastDataStructuresProvider.class);
            container.registerComponentImplementation(RaldaNorSessionManager.class,
                    DefaultRaldaNorSessionManager.class);
            container.registerComponentImplementation(AccountLocker.class, DefaultAccountLocker.class);
            // Chooses the edition class and registers it with its spooler repository, store,
            // post-processor and preferences manager; it throws Error when no edition class, no
            // store or no processor configuration can be found.
            registerRaldaNor(container);
            // Must come before the lookup below, which builds the ServiceDefinitionStore together
            // with every constructor dependency it has, and Pico fails if one of those is not yet
            // registered.
            registerLicenseComponents(container);
            // this is very important, if not initialized, all the utils methods
            // will be void
            utils.setServiceDefinitionStore((ServiceDefinitionStore) container.getComponentInstance(ServiceDefinitionStore.class));
        }
        // Printed on every call, even when the scope was not a ServletContext and nothing was
        // registered.
        System.out.println("PicoContainer classes registered.");
    }

    /**
     * Five of these six classes are their own key, so callers look them up by the concrete class;
     * only LicenseManager is bound to a separate implementation, DefaultLicenseManager.
     */
    private void registerLicenseComponents(MutablePicoContainer container) {
        container.registerComponentImplementation(LicenseTable.class, LicenseTable.class);
        container.registerComponentImplementation(LicensedComponentTable.class, LicensedComponentTable.class);
        container.registerComponentImplementation(LicenseValidator.class, LicenseValidator.class);
        container.registerComponentImplementation(TokenAllocationTable.class, TokenAllocationTable.class);
        container.registerComponentImplementation(LicenseChecker.class, LicenseChecker.class);
        container.registerComponentImplementation(LicenseManager.class, DefaultLicenseManager.class);
    }

    /**
     * Fetched anew on each call instead of being kept in a field, so no logger is obtained before
     * registerLoggerManager has run.
     */
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }

    private void registerLoggerManager(MutablePicoContainer container) {
        // If EF_ROOT is unset, System.getProperty returns null and File(null, child) yields the
        // relative path conf/log.server.xconf, resolved against the working directory; the same
        // holds for EF_CONF_ROOT below.
        File fallback = new File(System.getProperty("EF_ROOT"), "conf/log.server.xconf");
        File logXconf = new File(System.getProperty("EF_CONF_ROOT"), "raldanor/log.server.xconf");
        try {
            // The EF_CONF_ROOT file is passed to FallbackFileSource first and the EF_ROOT file
            // second.
            LogFactory.setRaldaNorLoggerManager(new DefaultRaldaNorLoggerManager(new FallbackFileSource(logXconf,
                    fallback)));
        } catch (LogConfigureException | SourceCreateException lce) {
            // A logging setup failure is not fatal: the stack trace goes to stderr and a console
            // logger manager is installed, so LogFactory still has a manager when startup
            // continues.
            lce.printStackTrace(System.err);
            System.err.println("Unable to configure default logger manager, using console");
            LogFactory.setRaldaNorLoggerManager(new ConsoleLoggerManager(2));
        }
    }

    private void registerBaseComponents(MutablePicoContainer container) {
        // Calling this twice on the same container fails, because each key here can be registered
        // only once.
        container.registerComponentImplementation(CacheManager.class, ExecutionContextCacheManager.class);
        // if EF_USE_WINDOWSRPC is specified then register DefaultWindowsRPC
        if (Utils.isTrue(Utils.getProperty("EF_USE_WINDOWSRPC"))) {
            getLog().debug("Registering WindowsRPC.class component");
            // Unless Utils.isTrue accepts the property value, there is no WindowsRPC binding and a
            // lookup of WindowsRPC.class finds no component.
            container.registerComponentImplementation(WindowsRPC.class, DefaultWindowsRPC.class);
        }
        container.registerComponentImplementation(SourceFactory.class, DefaultSourceFactory.class);
        container.registerComponentImplementation(DocParser.class, JAXPParser.class);
        container.registerComponentImplementation(DocTransformer.class, JAXPTransformer.class);
        container.registerComponentImplementation(DocumentCache.class, DefaultDocumentCache.class);
        container.registerComponentImplementation(AuthorizationManager.class, AuthorizationManagerImpl.class);
        container.registerComponentImplementation(ServiceStrategyFactory.class, ServiceStrategyFactory.class);
        container.registerComponentImplementation(AgentCreator.class, DefaultAgentCreator.class);
        container.registerComponentImplementation(ServiceExecutor.class, DefaultServiceExecutor.class);
        container.registerComponentImplementation(ServiceParserFactory.class, DefaultServiceParserFactory.class);
        container.registerComponentImplementation(ServiceFactory.class, DefaultServiceFactory.class);
        // for Elements we would like to have a single copy of each stylesheet
        Class<?> stylesheetCache = LicenseUtil.isElements() ? FixedStylesheetCacheFactory.class
                : DefaultStylesheetCacheFactory.class;
        // Decided once, at composition time: Elements licensing gets FixedStylesheetCacheFactory
        // and every other edition gets DefaultStylesheetCacheFactory, both under the
        // StylesheetCacheFactory key.
        container.registerComponentImplementation(StylesheetCacheFactory.class, stylesheetCache);
        container.registerComponentImplementation(MessageBus.class, DefaultMessageBus.class);
        // ServiceScheduler and Performance are their own keys, so they must be looked up by these
        // concrete classes.
        container.registerComponentImplementation(ServiceScheduler.class, ServiceScheduler.class);
        container.registerComponentImplementation(Performance.class, Performance.class);
    }

    private void registerRaldaNor(MutablePicoContainer container) {
        // The result is the first edition class that loads, possibly a fallback, and this class
        // rather than the license key decides the store lookup below.
        Class<?> raldanor = loadRaldaNor(container);
        // register RaldaNor concrete implementation in the container
        container.registerComponentImplementation(RaldaNor.class, raldanor);
        container.registerComponentImplementation(AuthenticationManager.class, CentralAuthority.class);
        registerSpoolerRepository(raldanor, container);
        // The store is picked from the loaded class name; for example,
        // com.raldanor.server.repository.std.RaldaNor gives StandardServiceDefinitionStore.
        registerServiceDefinitionStore(raldanor, container);
        // Reads the processor configuration right away and throws Error when the file is missing
        // or unreadable, so that file is required for startup.
        registerPostProcessor(container);
        container.registerComponentImplementation(UserPreferencesManager.class, DefaultUserPreferencesManager.class);
    }

    /**
     * Enterprise licensing overrides the product name. Otherwise PRODUCT must start with
     * "RaldaNor " (11 chars), e.g. "RaldaNor PRO" gives "pro". A shorter name throws
     * StringIndexOutOfBoundsException.
     */
    String findRaldaNorVersion(MutablePicoContainer container) {
        if (LicenseUtil.isEnterprise()) {
            return "ent";
        }
        // strip the "RaldaNor " prefix from the product name
        String version = LicenseConstants.PRODUCT;
        version = version.substring("RaldaNor ".length(), version.length());
        // Lowercasing lets the suffix match the ENGINFRAMES keys, so "RaldaNor STD" gives "std";
        // any extra characters, such as a trailing space, leave a key that matches nothing.
        return version.toLowerCase();
    }

    /**
     * Tries the class for the license's edition and, on failure, walks VERSIONS: for "ent" it
     * tries the enterprise class, then pro, then std, and if std also fails the next key is null,
     * the loop breaks, and the Error below is thrown.
     */
    private Class<?> loadRaldaNor(MutablePicoContainer container) {
        String currentVersion = findRaldaNorVersion(container);
        // version keeps the key first requested, for the log and error messages, while
        // currentVersion moves along the fallback chain.
        String version = currentVersion;
        getLog().info("Starting RaldaNor " + version);
        Class<?> raldanor = null;
        while (raldanor == null) {
            // An unknown key gives a null className, and Class.forName(null) throws
            // NullPointerException, which the catch below handles like a missing class.
            String className = ENGINFRAMES.get(currentVersion);
            try {
                raldanor = Class.forName(className);
            } catch (Exception e) {
                currentVersion = findNextVersion(currentVersion);
                if (currentVersion != null) {
                    getLog().info(
                            "RaldaNor " + version + " not found, trying fallback to " + currentVersion);
                } else {
                    // nothing found
                    break;
                }
            }
        }
        if (raldanor != null) {
            return raldanor;
        }
        // An Error rather than an exception, so ordinary catch (Exception) blocks in callers do
        // not swallow it.
        throw new Error("RaldaNor couldn't create repository for (" + version + ") version");
    }

    /**
     * Returns null both for "std", the end of the chain, and for any key missing from VERSIONS,
     * and either case stops the fallback loop.
     */
    String findNextVersion(String name) {
        return VERSIONS.get(name);
    }

    /**
     * Registers the spooler factory, the repository directory and DefaultSpoolerRepository; the
     * repository class is the same whatever raldanor class is passed in.
     */
    private void registerSpoolerRepository(Class<?> raldanor, MutablePicoContainer container) {
        container.registerComponentImplementation(SpoolerFactory.class, DefaultSpoolerFactory.class);
        // The directory is registered as a ready-made instance under File.class, so it is checked
        // or created now, and a component whose constructor takes a File receives this directory.
        container.registerComponentInstance(File.class, findRepositoryDir());
        Class<?> repository = DefaultSpoolerRepository.class;
        container.registerComponentImplementation(SpoolerRepository.class, repository);
    }

    private File findRepositoryDir() {
        File repositoryDir = Utils.getRepositoryDir();
        // An existing path is returned unchanged; otherwise mkdirs creates it along with any
        // missing parent directories.
        if (!repositoryDir.exists()) {
            if (!repositoryDir.mkdirs()) {
                // mkdirs returns false when creation fails, and that is turned into an Error that
                // aborts composition.
                throw new Error("RaldaNor couldn't create repository in ("
                        + repositoryDir.getAbsolutePath() + ")");
            }
        }
        return repositoryDir;
    }

    private void registerServiceDefinitionStore(Class<?> raldanor, MutablePicoContainer container) {
        // Registered by class only; the store is first instantiated by the lookup at the end of
        // composeContainer.
        container.registerComponentImplementation(ServiceDefinitionStore.class, loadServiceDefinitonStore(raldanor));
    }

    private Class<?> loadServiceDefinitonStore(Class<?> raldanor) {
        // A class that has no entry in STORES yields null and goes straight to the Error below.
        String storeName = STORES.get(raldanor.getName());
        if (storeName != null) {
            try {
                return Class.forName(storeName);
            } catch (ClassNotFoundException cnfe) {
                // A store class that cannot be found is reported on stderr and then also ends in
                // the Error, so this method never returns null.
                cnfe.printStackTrace();
                // fall through
            }
        }
        throw new Error("RaldaNor couldn't create store for (" + raldanor + ")");
    }

    private void registerPostProcessor(MutablePicoContainer container) {
        // findPostProcessorSource throws Error when the configuration file is absent, so only a
        // non-null source from the factory reaches registration.
        Source source = findPostProcessorSource(container);
        if (source != null) {
            // The Source instance is keyed by Source.class, so a RaldaNorPostProcessor constructor
            // that takes a Source receives this one.
            container.registerComponentInstance(Source.class, source);
            container.registerComponentImplementation(RaldaNorPostProcessor.class, RaldaNorPostProcessor.class);
        }
    }

    private Source findPostProcessorSource(MutablePicoContainer container) {
        // The ef.processor.conf property wins; only when Utils.isVoid reports it as void is the
        // default path under EF_ROOT used.
        String processorConf = Utils.getProperty("ef.processor.conf");
        if (Utils.isVoid(processorConf)) {
            processorConf = "${EF_ROOT}/conf/processor.conf";
        }
        // The expanded path is the one checked for existence and passed to the factory, so any
        // placeholder in the property or the default must expand to a real file.
        processorConf = Utils.expand(processorConf);
        File conf = new File(processorConf);
        if (conf.exists() && conf.canRead()) {
            // This lookup instantiates SourceFactory during composition, which is why
            // registerBaseComponents must have run before registerRaldaNor.
            SourceFactory factory = (SourceFactory) container.getComponentInstance(SourceFactory.class);
            try {
                return factory.create(processorConf);
            } catch (SourceCreateException se) {
                // A configuration that exists but cannot be turned into a Source is fatal too,
                // with the SourceCreateException kept as the cause.
                throw new Error("Unable to load (" + processorConf + ")", se);
            }
        }
        // Reached when the file is missing or unreadable; the message shows the expanded path.
        throw new Error("'" + conf + "' does not exist or is not readable");
    }
}
