package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.strategy.EfEnvComparator;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.commons.io.FileUtils;

/**
 * This class contains the logic to execute a Scriptlet script
 */
class ScriptletRunner {

    /**
     * Empty argument vector passed to the BSF manager.
     */

    static final Vector < Object > EMPTY_VECTOR = new Vector < Object >();

    static {
        /*
         * register BeanShell as the engine for the "java" language ...
         */
        BSFManager.registerScriptingEngine("java",
                                           "bsh.util.BeanShellBSFEngine",
                                           new String[] { "java" });

        /*
         * ... and limit Jython verbosity to warnings
         */
        System.setProperty("python.verbose", "warning");
    }

    /**
     * Map of bean declared on this runner. This structure will contains both Properties elements
     * and any other bean added to this runner.
     */
    private final Map < String, Object > beans = new TreeMap < String, Object >(new EfEnvComparator());

    /**
     * Logger implementation.
     */
    final Log log;

    /**
     * Script language.
     */
    String language;

    /**
     * Optional custom ClassLoader for location JARs or classes not in the CLASSPATH.
     */
    URLClassLoader classLoader;

    /**
     * Scriptlet source code, eventually composed by more files or snippets of code.
     */
    String scriptletContents;

    /**
     * This process stdout stream.
     */
    private final ThreadLocalPrintStream stdout;

    /**
     * This process stderr stream.
     */
    private final ThreadLocalPrintStream stderr;

    /**
     * Default class constructor.
     * 
     * @param log Logger that has the same scope of this runner.
     * @param stdout the stdout stream of the scriptlet.
     * @param stderr the stderr stream of the scriptlet.
     */
    ScriptletRunner(final Log log,
                    final ThreadLocalPrintStream stdout,
                    final ThreadLocalPrintStream stderr) {
        this.log = log;
        this.stdout = stdout;
        this.stderr = stderr;
        // Starts empty so that setSrc and addText append, concatenating sources in call order with
        // no separator.
        this.scriptletContents = "";
    }

    /**
     * Add a bean for the following execution of the scriptlet.
     * 
     * @param key the bean name.
     * @param value the bean data.
     */
    void addBean(String key,
                 Object value) {
        // Keys the comparator treats as equal replace the earlier value. A null value is kept and
        // undeclares the bean at run time.
        beans.put(key, value);
        if (log.isDebugEnabled()) {
            log.debug("key (" + key + ") associated to bean (" + value + ")");
        }
    }

    /**
     * Add a properties as beans to current runner.
     * 
     * @param bean the scriptlet bean.
     */
    void addBeans(Properties bean) {
        // Only String keys and values are added, defaults of the Properties included.
        for (String key : bean.stringPropertyNames()) {
            addBean(key, bean.getProperty(key));
        }
    }

    /**
     * Create the process that runs this scriptlet on the given streams.
     * 
     * @param execName the service name (the same of the uri of the scriptlet script).
     * @return the ScriptletProcess instance created for this scriptlet.
     * @throws ServiceExecuteException
     * @see ScriptletProcess
     * @see ThreadLocalPrintStream
     */

    @Traced
    ScriptletProcess executeScriptlet(final String execName) throws ServiceExecuteException {
        // Language is checked only when the process is created, not when sources or beans are
        // added.
        if (language == null) {
            throw new ServiceExecuteException("Scriptlet language must be specified");
        }
        // The script does not run here; it runs on the first waitFor, or on any query that waits
        // for it, on the calling thread.
        ScriptletProcess process = new ScriptletProcess(createRunnable(execName), stdout, stderr);
        return process;
    }

    /**
     * Create a ScriptletRunnable object based on this scriptlet script.
     * 
     * @param execName the service name (the same of the uri of the scriptlet script).
     * @return the ScriptletRunnable associated to this scriptlet runner.
     */
    private ScriptletRunnable createRunnable(final String execName) {
        return new ScriptletRunnable() {

            private Throwable rootCause = null;

            private Object value = null;

            @Override
            public void run() {
                // Saved so the caller's context loader is restored in finally.
                ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                // Built before the try, so the finally block always has a manager to clean.
                BSFManager manager = createManager();

                try {
                    if (classLoader != null) {
                        Thread.currentThread().setContextClassLoader(classLoader);
                    }
                    addBeans(manager);
                    setupLogginContext(execName);

                    value = manager.apply(language,
                                          execName,
                                          0,
                                          0,
                                          scriptletContents,
                                          ScriptletRunner.EMPTY_VECTOR,
                                          ScriptletRunner.EMPTY_VECTOR);

                } catch (BSFException be) {
                    // BeanShell wraps script exceptions in bsh.TargetError. An EFErrorException
                    // found inside becomes the cause; otherwise the BSFException itself is kept.
                    Throwable t = extractScriptletException(be.getTargetException());
                    if (t != null) {
                        rootCause = t;
                    } else {
                        rootCause = be;
                    }
                } catch (Throwable t) {
                    rootCause = t;
                } finally {
                    // Cleanup runs whether the script succeeded or failed: logging context
                    // cleared, standard streams closed, context loader restored, manager cleaned.
                    clearLoggingContext();
                    closeStreams();
                    Thread.currentThread().setContextClassLoader(contextLoader);
                    clean(manager);
                }
            }

            // Matched by class name through reflection, so there is no compile-time dependency on
            // BeanShell. It follows nested TargetErrors and returns null unless an
            // EFErrorException ends the chain.
            private Throwable extractScriptletException(Throwable e) {
                Throwable res = null;

                if (e != null
                    && e.getClass().getName().equals("bsh.TargetError")) {
                    try {
                        Method method = e.getClass().getMethod("getTarget");
                        Throwable target = (Throwable) method.invoke(e);
                        if (target == null) {
                            res = null;
                        } else if (target instanceof EFErrorException) {
                            res = target;
                        } else {
                            // it's something else: may require deeper handling.
                            res = extractScriptletException(target);
                        }
                    } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                        | IllegalArgumentException | InvocationTargetException ex) {
                        // A reflection failure is logged and treated as "not found", so the caller
                        // keeps the BSFException as cause.
                        log.error("An error occurred trying to get the target exception for (" + e.toString() + ")",
                                  ex);
                        res = null;
                    }
                }
                return res;
            }

            // Both logging keys are removed again in clearLoggingContext, so they only tag log
            // lines written during this run.
            private void setupLogginContext(final String efServiceId) {
                LoggingContext.getCurrentLoggingContext().add("log.caller.class",
                                                              "[" + Utils.uriToAgent(efServiceId) + "]");
                LoggingContext.getCurrentLoggingContext().add("log.caller.method",
                                                              "[" + Utils.uriToService(efServiceId) + "]");
            }

            private void clearLoggingContext() {
                LoggingContext.getCurrentLoggingContext().remove("log.caller.class");
                LoggingContext.getCurrentLoggingContext().remove("log.caller.method");
            }

            private void closeStreams() {
                System.out.close();
                System.err.close();
            }

            @Override
            public Object getValue() {
                // The recorded failure is rethrown, wrapped anew, on every call.
                if (rootCause != null) {
                    throw new ScriptletError("Error encountered during Scriptlet execution",
                                             rootCause);
                }
                return value;
            }
        };
    }

    /**
     * Cleanup the BSF manager.
     * 
     * @param manager
     */
    @Traced
    final void clean(BSFManager manager) {
        // remove all bean
        for (String key : beans.keySet()) {
            // Each bean is undeclared on its own, so one failure is only logged and does not stop
            // the rest.
            try {
                manager.undeclareBean(key);
            } catch (BSFException e) {
                log.warn(String.format("unable to cleanup '%s'", key), e);
            }
        }
        // remove the existing classloader ...
        manager.setClassLoader(null);

        manager.terminate();
    }

    /**
     * Declare the beans of this runner on the manager; beans with a null value are undeclared.
     */
    @Traced
    private void addBeans(BSFManager manager) throws BSFException {
        for (Map.Entry < String, Object > bean : beans.entrySet()) {
            String key = bean.getKey();
            Object value = bean.getValue();

            // The bean is declared with its runtime class; a null value undeclares the key
            // instead.
            if (value != null) {
                manager.declareBean(key, value, value.getClass());
            } else {
                manager.undeclareBean(key);
            }
        }
    }

    @Traced
    final BSFManager createManager() {
        BSFManager manager = new BSFManager();
        // Without a configured loader, the manager keeps its own default.
        if (classLoader != null) {
            manager.setClassLoader(classLoader);
        }
        return manager;
    }

    /**
     * Kind of script used by this runner.
     * 
     * @param language a supported language.
     */
    void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Set the src file to be executed by this scriptlet runner.
     * 
     * @param file the file to be executed.
     * @throws ServiceExecuteException
     */
    void setSrc(File file) throws ServiceExecuteException {
        if (log.isDebugEnabled()) {
            log.debug("reading source from file (" + file + ")");
        }
        try {
            // The file is appended to any earlier sources. If reading fails, the contents are left
            // unchanged, because the right side is evaluated before the assignment.
            scriptletContents += FileUtils.readFileToString(file);
        } catch (IOException e) {
            log.error("I/O error reading file (" + file + ")", e);
            throw new ServiceExecuteException("Error reading source file '" + file + "'", e);
        }
    }

    /**
     * Add inline source code to run this runner.
     * 
     * @param text the script code.
     */
    void addText(String text) {
        scriptletContents += text;
    }

    /**
     * Optionally configure the classloader for this scriptlet JVM.
     * 
     * @param classLoader URL classloader used by the scriptlet.
     */
    void setClassLoader(URLClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
