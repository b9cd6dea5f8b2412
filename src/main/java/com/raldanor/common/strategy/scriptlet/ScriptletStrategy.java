/*
 * Runs a service's scriptlet and returns the service wrapped with the resulting Process. It
 * refuses to run when the JVM runs as the super user. Otherwise it builds a ScriptletRunner with a
 * class loader, language, source file, inline text and beans taken from plug-in properties, the
 * service environment and session settings. Each service is mapped to a plug-in directory, and
 * that path keys four caches (class loaders, logger managers, property sources, loaded
 * Properties), each guarded by a lock on its map. Construction has JVM-wide effects: it replaces
 * System.out and System.err with thread-local streams and installs a new security manager.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.cache.CacheManager;
import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.AbstractServiceStrategy;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * Strategy that allows you to run scriptlets.
 * </p>
 * 
 */
public class ScriptletStrategy extends AbstractServiceStrategy {

    /**
     * Class loaders cached by plug-in path, filled only when dynamic class loading is off for that
     * plug-in; accessed while holding its own lock.
     */
    private final Map<String, URLClassLoader> loaders;

    /**
     * One logger manager per plug-in path, kept even when it is the console fallback, so a failed
     * log configuration is not retried for that path.
     */
    private final Map<String, RaldaNorLoggerManager> loggerManagers;

    /**
     * Sources for each plug-in's conf/properties.conf, used to detect file changes; its lock also
     * guards propertiesMap.
     */
    private final Map<String, Source> propertySources;

    /**
     * Last loaded Properties per plug-in path, read and written only inside the propertySources
     * lock in findProperties.
     */
    private final Map<String, Properties> propertiesMap;

    private final CacheManager cacheManager;

    private final SourceFactory sourceFactory;

    /**
     * Plugins directory computed once at construction; it is the default plug-in path and the
     * prefix that findPlugin and findGRIDletPath strip.
     */
    private final File gridletRoot;

    /**
     * Installed as System.out and handed to every runner, so scriptlet output goes through a
     * per-thread stream.
     */
    private final ThreadLocalPrintStream stdout;

    private final ThreadLocalPrintStream stderr;

    public ScriptletStrategy(String context, CacheManager cacheManager, SourceFactory sourceFactory) {
        super(context);
        this.loaders = new HashMap<String, URLClassLoader>(13);
        this.loggerManagers = new HashMap<String, RaldaNorLoggerManager>(13);
        if (cacheManager == null) {
            throw new IllegalArgumentException("Null CacheManager");
        }
        if (sourceFactory == null) {
            throw new IllegalArgumentException("Null SourceFactory");
        }
        this.cacheManager = cacheManager;
        this.sourceFactory = sourceFactory;
        this.propertySources = new HashMap<String, Source>(13);
        this.propertiesMap = new HashMap<String, Properties>(13);
        this.gridletRoot = findGridletRoot();

        this.stdout = new ThreadLocalPrintStream(System.out);
        this.stderr = new ThreadLocalPrintStream(System.err);
        // Each construction wraps whatever System.out currently is, which after a first instance
        // is that instance's ThreadLocalPrintStream.
        System.setOut(stdout);
        System.setErr(stderr);

        // The currently installed security manager, possibly null, is passed to the new one, which
        // replaces it for the whole JVM.
        System.setSecurityManager(new ScriptletSecurityManager(System.getSecurityManager()));
    }

    private File findGridletRoot() {
        // Plugins directory under the RaldaNor root, canonical when it can be resolved
        File root = new File(new File(Utils.getEfRoot()), "plugins");
        try {
            // Canonical form resolves links and ".." segments; if that fails with IOException, the
            // absolute form is kept so the root is never relative.
            root = root.getCanonicalFile();
        } catch (IOException e) {
            root = root.getAbsoluteFile();
        }
        return root;
    }

    // ================================================================================
    // Implementation methods
    // ================================================================================

    @Override
    protected Service doExecute(Service service, boolean isLocal) throws ServiceExecuteException {
        // Checked before any runner or class loader is built; the super-user name comes from
        // getSuperUser.
        if (isSuperUserRunningJVM()) {
            throw new ServiceExecuteException("This context can not be executed in super-user mode");
        }

        ScriptletRunner runner = createScripletRunner(service);
        // The label is the service URI followed by the action id in parentheses, e.g. URI "u" and
        // action.id "7" give "u(7)".
        Process process = runner.executeScriptlet(service.URI() + "(" + service.getProperty("action.id") + ")");

        return createService(service, process);
    }

    @Traced
    private Service createService(Service service, Process process) {

        // The original service is wrapped, then updated from the finished Process so callers see
        // its outcome.
        ScriptletServiceWrapper wrapperService = new ScriptletServiceWrapper(service);
        wrapperService.update(process);
        return wrapperService;
    }

    @Traced
    private ScriptletRunner createScripletRunner(Service service) throws ServiceExecuteException {

        // Every runner shares the strategy's two thread-local streams rather than getting its own.
        ScriptletRunner runner = new ScriptletRunner(getLog(),
                                                     stdout,
                                                     stderr);

        // The plug-in path is computed once here and reused as the key for the class loader,
        // properties and logger manager below.
        String gridletRootPath = findGRIDletPath(service,
                                                 gridletRoot);
        try {
            // A MalformedURLException while building the loader aborts execution as a
            // ServiceExecuteException.
            runner.setClassLoader(findClassLoader(gridletRootPath));
        } catch (MalformedURLException mue) {
            throw new ServiceExecuteException("Unable to create RaldaNor ClassLoader used to protect Scriptlet sandbox",
                                              mue);
        }

        if (service.getSpooler() != null) {
            String tmpDir = service.getSpooler().getWorkingDirectory().getAbsolutePath();
            // Backslashes become forward slashes, e.g. C:\work\spool becomes C:/work/spool.
            // EF_SPOOLER must be set before the service environment is copied into the properties,
            // or the scriptlet would not see it.
            tmpDir = tmpDir.replace('\\', '/');

            if (getLog().isDebugEnabled()) {
                getLog().debug("set scriptlet temp dir (" + tmpDir + ")");
            }

            service.setEnv("EF_SPOOLER",
                           tmpDir);
        }

        String language = ScriptletUtils.getLanguage(service.getProperty("COMMAND_TYPE"));
        if (getLog().isDebugEnabled()) {
            getLog().debug("set scriptlet language (" + language + ")");
        }
        runner.setLanguage(language);

        String src = service.getProperty("action.src");

        // The source path is expanded with Utils.expand before use; when it is void the runner
        // gets no source file.
        if (!Utils.isVoid(src)) {
            src = Utils.expand(src);
            if (getLog().isDebugEnabled()) {
                getLog().debug("set scriptlet src (" + src + ")");
            }
            runner.setSrc(new File(src));
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("no action src found");
            }
        }

        String text = service.getProperty("COMMAND");
        // Inline text is skipped when void or when it is the literal "command".
        if (!Utils.isVoid(text) && !("command".equals(text))) {
            runner.addText(text);
            if (getLog().isDebugEnabled()) {
                getLog().debug("set scriptlet text");
            }
        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("no action text found");
            }
        }

        // Later putAll calls overwrite earlier keys, so precedence is session settings over
        // service environment over plug-in properties. Only the plug-in properties pass the name
        // check in createScriptletEnvironment.
        Properties properties = createScriptletEnvironment(findProperties(gridletRootPath));

        // add service environment
        properties.putAll(service.getEnv());

        // add session info
        if (service.getUser() != null) {
            // Session values are stored as their toString form.
            properties.putAll(toProperties(service.getUser().getSessionSettings()));
        }

        // add properties as beans
        runner.addBeans(properties);

        // add scriptlet environment
        runner.addBean("raldanor",
                       findScriptEnvironment(gridletRootPath,
                                             properties));
        return runner;
    }

    /**
     * Builds a new Properties from entries whose names pass isValidPropertyName, so the cached
     * plug-in Properties is never modified. stringPropertyNames includes defaults but skips keys
     * whose key or value is not a String.
     */
    private Properties createScriptletEnvironment(Properties env) {
        Properties properties = new Properties();
        for (String key : env.stringPropertyNames()) {
            if (Utils.isValidPropertyName(key)) {
                properties.setProperty(key,
                                       env.getProperty(key));
            } else {
                getLog().warn("property (" + key + ") has been discarded since it is not valid for the environment");
            }
        }

        return properties;
    }

    private Properties toProperties(Map<String, SessionValue> sessionSettings) {
        Properties properties = new Properties();
        for (Map.Entry<String, SessionValue> entry : sessionSettings.entrySet()) {
            properties.setProperty(entry.getKey(),
                                   entry.getValue().toString());
        }
        return properties;
    }

    private ScriptletEnvironment findScriptEnvironment(String gridletRootPath, Properties environment) {
        return new DefaultScriptletEnvironment(findLoggerManager(gridletRootPath),
                                               environment,
                                               cacheManager);
    }

    /**
     * The whole lookup runs under the map's lock, so at most one manager is created per path. A
     * LogConfigureException falls back to a console manager built with 0, which is cached like any
     * other.
     */
    private RaldaNorLoggerManager findLoggerManager(String gridletRootPath) {
        RaldaNorLoggerManager manager = null;

        synchronized (loggerManagers) {
            manager = loggerManagers.get(gridletRootPath);
            if (manager == null) {
                try {
                    manager = new ScriptletLoggerManager(findPlugin(gridletRootPath));
                } catch (LogConfigureException lce) {
                    getLog().warn("couldn't load log configuration for plug-in (" + gridletRootPath + ")",
                                  lce);
                    manager = new ConsoleLoggerManager(0);
                }
                loggerManagers.put(gridletRootPath,
                                   manager);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("new scriptlet logger manager for path (" + gridletRootPath + ")");
                }
            } else {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("cache hit for scriptlet logger manager from path (" + gridletRootPath + ")");
                }
            }
        }
        return manager;
    }

    /**
     * Returns the plug-in name as the remainder after the root and one separator, e.g. root
     * /opt/ef/plugins and path /opt/ef/plugins/foo give "foo". A path outside the root, or equal
     * to it, gives "".
     */
    private String findPlugin(String gridletRootPath) {
        String plugin = "";

        String path = gridletRoot.getAbsolutePath();

        // The length check keeps substring(path.length() + 1) within bounds by requiring at least
        // one character beyond the root.
        if (gridletRootPath.startsWith(path) && gridletRootPath.length() > path.length()) {
            getLog().debug("gridletRootPath (" + gridletRootPath + ")");
            getLog().debug("gridletRoot (" + gridletRoot + ")");
            plugin = gridletRootPath.substring(path.length() + 1);
        } else if (getLog().isDebugEnabled()) {
            getLog().debug("couldn't find plugin for (" + gridletRootPath + ") using GRIDLET_ROOT (" + gridletRoot + ")");
        }

        return plugin;
    }

    @Override
    protected String getSuperUser() {
        String superUser = null;
        if (Utils.isWindows()) {
            superUser = "Administrator";
        } else {
            superUser = "root";
        }

        return superUser;
    }

    /**
     * With dynamic class loading, a new loader is built on every call and never cached. Otherwise
     * one loader per path is created under the loaders lock and reused. Both branches wrap a
     * URLClassLoader over the plug-in's jars and classes, whose parent is the current loader.
     */
    protected URLClassLoader findClassLoader(String gridletRootPath) throws MalformedURLException {
        URLClassLoader loader = null;

        boolean isDynamicClassLoading = isDynamicClassLoading(gridletRootPath);
        getLog().debug("isDynamicClassLoading (" + isDynamicClassLoading + ") for path (" + gridletRootPath + ")");
        if (isDynamicClassLoading) {

            loader = findCommonClassLoader(gridletRootPath,
                                           new URLClassLoader(getURLs(gridletRootPath),
                                                              findCurrentClassLoader()));

        } else {

            synchronized (loaders) {
                loader = loaders.get(gridletRootPath);
                if (loader == null) {
                    loader = findCommonClassLoader(gridletRootPath,
                                                   new URLClassLoader(getURLs(gridletRootPath),
                                                                      findCurrentClassLoader()));
                    loaders.put(gridletRootPath,
                                loader);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("new scriptlet loader for path (" + gridletRootPath + ")");
                    }
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("cache hit for scriptlet loader from path (" + gridletRootPath + ")");
                    }
                }
            }
        }

        return loader;
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case, so a missing property selects the
     * cached loader.
     */
    private boolean isDynamicClassLoading(String gridletRootPath) {
        Properties properties = findProperties(gridletRootPath);
        return Boolean.valueOf(properties.getProperty("ef.dynamic.class.loading"));
    }

    /**
     * Returns the cached Properties instance, shared with other callers, so callers must only read
     * it. When no source can be created, a fresh empty Properties is returned and nothing is
     * stored, so creation is retried on the next call.
     */
    private Properties findProperties(String gridletRootPath) {
        Properties properties = new Properties();

        synchronized (propertySources) {
            Source source = propertySources.get(gridletRootPath);
            if (source == null) {
                source = createSource(gridletRootPath);
                if (source == null) {
                    return properties;
                }
                propertySources.put(gridletRootPath,
                                    source);
            }

            properties = propertiesMap.get(gridletRootPath);

            // wasModified is checked on every call, so an edited properties.conf is reloaded
            // without a restart.
            if (source.wasModified() || properties == null) {
                properties = new Properties();

                InputStream inputStream;
                try {
                    inputStream = source.getInputStream();
                    properties.load(inputStream);
                    // The map is updated only after load succeeds, so after an IOException the
                    // empty Properties is returned and the old entry, if any, stays.
                    propertiesMap.put(gridletRootPath,
                                      properties);
                    inputStream.close();
                } catch (IOException ioe) {
                    getLog().warn("unable to load plug-in (" + gridletRootPath + ") configuration",
                                  ioe);
                }
            }

            return properties;
        }
    }

    /**
     * Looks for <plug-in path>/conf/properties.conf; a SourceCreateException is swallowed and
     * yields null.
     */
    private Source createSource(String gridletRootPath) {
        Source source = null;
        try {
            source = sourceFactory.create(gridletRootPath + File.separator + "conf" + File.separator + "properties.conf");
        } catch (SourceCreateException e) {
            // Ignore
        }

        return source;
    }

    /**
     * Collects readable .jar files that DirectoryScanner finds under lib/jars, then the
     * lib/classes directory. Jars come first in the array, so the URLClassLoader searches them
     * before the classes directory. A path that is not a directory yields an empty array.
     */
    protected URL[] getURLs(String gridletRootPath) {

        List<URL> urlList = new ArrayList<URL>();

        File scriptDirectory = new File(gridletRootPath);

        if ((scriptDirectory != null) && scriptDirectory.isDirectory()) {

            File libDirectory = new File(scriptDirectory,
                                         "lib/jars");

            if (libDirectory.exists() && libDirectory.isDirectory()) {
                DirectoryScanner dirScanner = new DirectoryScanner(new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        if (file.isFile()) {
                            if (file.canRead()) {

                                if (file.getName().endsWith(".jar")) {
                                    return true;
                                }
                            }
                        }

                        return false;
                    }
                });

                // A jar whose URL cannot be formed is logged and skipped, and the other jars are
                // still added.
                for (File f : dirScanner.scan(libDirectory)) {
                    try {
                        URL url = f.toURI().toURL();
                        urlList.add(url);

                        if (getLog().isDebugEnabled()) {
                            getLog().debug("added JAR (" + url + ")");
                        }
                    } catch (MalformedURLException mfue) {

                        if (getLog().isWarnEnabled()) {
                            getLog().warn("couldn't add JAR (" + f + ")",
                                          mfue);
                        }
                    }
                }
            }

            File classesDirectory = new File(scriptDirectory,
                                             "lib/classes");
            if (classesDirectory.exists() && classesDirectory.isDirectory()) {
                try {
                    URL url = classesDirectory.toURI().toURL();
                    urlList.add(url);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug("added classes dir (" + url + ")");
                    }
                } catch (MalformedURLException mfue) {

                    if (getLog().isWarnEnabled()) {
                        getLog().warn("couldn't add classes dir (" + classesDirectory + ")",
                                      mfue);
                    }
                }
            }
        }

        return urlList.toArray(new URL[urlList.size()]);
    }

    /**
     * EF_PLUGIN_PATH, expanded, wins when set. Otherwise the first path segment of action.src
     * under the root is used, and with neither the root itself is used. Example: root
     * /opt/ef/plugins and src /opt/ef/plugins/foo/scripts/a.groovy go to "/foo/scripts/a.groovy",
     * then "foo/scripts/a.groovy", then "foo", then /opt/ef/plugins/foo.
     */
    protected String findGRIDletPath(Service service,
                                     File gridletROOT) {

        File f = gridletROOT;

        String path = service.getProperty("EF_PLUGIN_PATH");
        if (!Utils.isVoid(path)) {
            path = Utils.expand(path);
            if (getLog().isDebugEnabled()) {
                getLog().debug("found plug-in path (" + path + ")");
            }
            f = new File(path);

        } else {
            // calculate the plugin path on the fly when EF_PLUGIN_PATH is not set

            String src = service.getProperty("action.src");

            if (!Utils.isVoid(src)) {
                src = Utils.expand(src);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("found action src (" + src + ")");
                }

                // When src is not under the root, it is used unchanged as a child of the root.
                if (src.startsWith(f.getAbsolutePath())) {
                    src = src.substring(f.getAbsolutePath().length());
                    if (src.startsWith(File.separator)) {
                        src = src.substring(1);
                    }

                    int index = src.indexOf(File.separator);
                    if (index >= 0) {
                        src = src.substring(0,
                                            index);
                    }
                }
                if (getLog().isDebugEnabled()) {
                    getLog().debug("converted action src to (" + src + ")");
                }
                f = new File(gridletROOT,
                             src);
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("using plugin path (" + f + ")");
        }

        // The absolute form keeps cache keys and findPlugin's prefix check on the same kind of
        // path.
        return f.getAbsolutePath();
    }

    protected URLClassLoader findCommonClassLoader(String gridletRootPath,
                                                   ClassLoader loader) {
        // Wraps the given loader with the RaldaNor root and plug-in path; both findClassLoader
        // branches pass their URLClassLoader through here.
        return new ScriptletClassLoader(loader,
                                        Utils.getEfRoot(),
                                        gridletRootPath);
    }

    /**
     * Prefers the thread's context loader and falls back to this class's loader when the thread
     * has none.
     */
    protected ClassLoader findCurrentClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = getClass().getClassLoader();
        }
        return loader;
    }

    // ================================================================================
    // Object methods
    // ================================================================================

    @Override
    public String toString() {
        // A fixed name, the same for every instance.
        return "ScriptletStrategy";
    }
}
