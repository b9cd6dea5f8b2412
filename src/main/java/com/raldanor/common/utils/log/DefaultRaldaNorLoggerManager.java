/*
 * Builds Avalon loggers backed by either Log4j or LogKit, picked by the ef.log.type property, and
 * wraps each one in a Log. Construction configures the manager once from a Source: it builds a
 * read-only context of RaldaNor properties plus root paths, creates the chosen backend manager and
 * feeds it the parsed XML configuration. Every getLog call first asks the Source whether it was
 * modified; if so, release drops the cached loggers, clears the context and disposes the backend,
 * and configure rebuilds them. If the manager was released and not reconfigured, the next getLog
 * configures itself from conf/log.server.xconf under the EF root.
 */
package com.raldanor.common.utils.log;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.FileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.avalon.excalibur.logger.AbstractLoggerManager;
import org.apache.avalon.excalibur.logger.LogKitLoggerManager;
import org.apache.avalon.excalibur.logger.LoggerManager;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Log4JLogger;
import org.apache.avalon.framework.logger.LogKitLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.log.ErrorHandler;
import org.apache.log.Hierarchy;
import org.apache.log.Priority;
import org.apache.log.util.DefaultErrorHandler;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.xml.sax.SAXException;

/**
 * Logger manager which supports both Logkit and Log4j.
 *
 * The one to use is chosen at run-time through the {@value #EF_LOG_TYPE} property.
 */
public class DefaultRaldaNorLoggerManager extends AbstractLoggerManager implements
        RaldaNorLoggerManager {
    public static final String EF_LOG_TYPE = "ef.log.type";
    public static final String EF_LOG_INIT_LEVEL = "ef.log.init.level";

    private DefaultContext context;
    private Source source;
    private LoggerManager loggerManager;

    /**
     * Constructor for DefaultRaldaNorLoggerManager.
     *
     * @param source
     *            the logging configuration source
     */
    public DefaultRaldaNorLoggerManager(Source source) throws LogConfigureException {
        super(null, null, null);
        // This console logger serves only the manager's own diagnostics through getLogger(); at
        // WARN level the debug and info messages written during configuration are filtered out.
        enableLogging(new ConsoleLogger(ConsoleLogger.LEVEL_WARN));
        configure(source);
    }

    public DefaultRaldaNorLoggerManager(File confFile) throws LogConfigureException {
        this(createSourceFrom(confFile));
    }

    private static Source createSourceFrom(File confFile) throws LogConfigureException {
        // A null file is rejected with an unchecked IllegalArgumentException rather than
        // LogConfigureException.
        if (confFile == null) throw new IllegalArgumentException("Null configuration file");
        try {
            return new FileSource(confFile);
        } catch (SourceCreateException sce) {
            throw new LogConfigureException(String.format(
                    "Unable to load configuration '%s' file", confFile), sce);
        }
    }

    private void configure(Source source) throws LogConfigureException {
        if (source == null) { throw new LogConfigureException(
                "Can not configure Logs using a NULL Source"); }
        // The context doubles as the configured flag, so configure does nothing on a configured
        // manager; release nulls the context, which is what lets a later configure call rebuild.
        if (isConfigured() == false) {
            this.source = source;
            // The context holds every RaldaNor property plus EF_ROOT_CONTEXT and EF_ROOT, and is
            // made read-only before either backend receives it.
            this.context = new DefaultContext(createMapFromRaldaNorProperties());
            context.put("EF_ROOT_CONTEXT", Utils.getRootContext());
            context.put("EF_ROOT", Utils.getEfRoot());
            context.makeReadOnly();

            // Any value other than "log4j", compared case-insensitively, selects LogKit, including
            // an unset property; each branch stores a different value in LoggingContext.
            if ("log4j".equalsIgnoreCase(Utils.getProperty(EF_LOG_TYPE, "logkit"))) {
                loggerManager = createLog4jLoggerManager(context, source);
                LoggingContext.setLoggingContext(1);
                getLogger().debug("created Log4j manager");
            } else {
                loggerManager = createLogkitLoggerManager(context, source);
                LoggingContext.setLoggingContext(0);
                getLogger().debug("created Logkit manager");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // Locks the inherited logger cache so that lookups cannot refill it while it is cleared
        // and the backend is disposed.
        synchronized (m_loggers) {
            releaseLoggers();
            context = null;
            disposeLoggerManager();
        }
    }

    private void releaseLoggers() {
        Iterator<Logger> iterator = m_loggers.values().iterator();
        while (iterator.hasNext()) {
            Logger logger = iterator.next();
            // Only Log wrappers get release(); other cached loggers are simply dropped by the
            // clear that follows.
            if ((logger instanceof Log)) ((Log) logger).release();
        }
        m_loggers.clear();
    }

    private void disposeLoggerManager() {
        if (loggerManager instanceof Disposable) ((Disposable) loggerManager).dispose();
    }

    /**
     * Check if an EF common-log configuration change has occured. If so reconfigure.
     */
    @Override
    public synchronized Log getLog(String category) {
        checkReconfiguration();
        // The inherited lookup caches loggers per category and calls doGetLoggerForCategory on a
        // miss; the cast holds because that method returns only Log instances.
        return (Log) getLoggerForCategory(category);
    }

    @Override
    protected Logger doGetLoggerForCategory(String category) {
        Logger logger = null;
        // With no backend manager, or when the backend returns null for the category, a plain Log
        // is returned so callers never receive null.
        if (loggerManager == null)
            logger = new Log();
        else {
            logger = this.loggerManager.getLoggerForCategory(category);
            // We can't rely on the returned logger always existing
            if (logger == null)
                logger = new Log();
            else logger = new Log(logger);
        }
        return logger;
    }

    private boolean isConfigured() {
        if (this.context != null) { return true; }
        return false;
    }

    private LoggerManager createLog4jLoggerManager(DefaultContext context, Source source) {
        // The Log4j root level comes from ef.log.init.level, defaulting to INFO, and is set before
        // the configuration is applied.
        LogManager.getRootLogger().setLevel(
                Level.toLevel(Utils.getProperty(EF_LOG_INIT_LEVEL, Level.INFO.toString())));
        Logger logger = new Log4JLogger(LogManager.getRootLogger());
        RaldaNorLog4jConfLoggerManager log4JConfLoggerManager = new RaldaNorLog4jConfLoggerManager();
        log4JConfLoggerManager.enableLogging(logger);

        // Any configuration failure, including an IOException from reading the Source, is logged
        // on the root logger and the manager is still returned.
        try {
            log4JConfLoggerManager.configure(createConfiguration(source));
        } catch (Exception e) {
            logger.error("Could not set up RaldaNor Logger, will use screen instead", e);
        }
        return log4JConfLoggerManager;
    }

    private LoggerManager createLogkitLoggerManager(DefaultContext context, Source source) {
        ErrorHandler errorHandler = new DefaultErrorHandler();
        Hierarchy hierarchy = new Hierarchy();
        hierarchy.setErrorHandler(errorHandler);
        hierarchy.setDefaultPriority(Priority.getPriorityForName(Utils.getProperty(
                EF_LOG_INIT_LEVEL, Priority.INFO.getName())));
        Logger logger = new LogKitLogger(hierarchy.getLoggerFor(""));
        LogKitLoggerManager logKitLoggerManager = new LogKitLoggerManager(hierarchy);
        logKitLoggerManager.enableLogging(logger);

        try {
            // The context is supplied before configure so that target factories built during
            // configuration can read values such as EF_ROOT.
            logKitLoggerManager.contextualize(context);
            logKitLoggerManager.configure(createConfiguration(source));
        } catch (Exception e) {
            errorHandler.error("Could not set up RaldaNor Logger, will use screen instead", e,
                    null);
        }
        return logKitLoggerManager;
    }

    private Map<String, String> createMapFromRaldaNorProperties() {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : Utils.enumerateProperties())
            map.put(key, Utils.getProperty(key));
        return map;
    }

    private Configuration createConfiguration(Source source) throws IOException {
        Configuration configuration = null;
        // An IOException from opening or closing the stream propagates to the caller; only parse
        // and configuration errors are turned into a fallback.
        InputStream inputStream = source.getInputStream();
        try {
            DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
            configuration = builder.build(inputStream);
        } catch (ConfigurationException ce) {
            getLogger().error("Could not configure loggers", ce);
            // Falls back to a childless configuration so that the caller still receives a non-null
            // Configuration after logging the error.
            configuration = new DefaultConfiguration("PIPPO");
        } catch (SAXException sax) {
            getLogger().error("Error parsing logger configuration source", sax);
            configuration = new DefaultConfiguration("PIPPO");
        } finally {
            inputStream.close();
        }
        return configuration;
    }

    /**
     * Check to see if source has changed. If source was modified reconfigure loggers.
     *
     * If we were started without any configuration the first time we have to use the default
     * file-based configuration 'log.server.xconf'.
     */
    private void checkReconfiguration() {
        if (isConfigured()) {
            // A modified Source triggers release, which clears the context, so that the following
            // configure call actually rebuilds the backend from the same Source.
            if (source.wasModified()) {
                release();
                try {
                    configure(source);
                    getLogger().info("reconfigured modified Source");
                } catch (LogConfigureException lce) {
                    getLogger().warn("Unable to create default Log config Source", lce);
                }
            }

        } else {
            // source not defined, must be first time using default source
            try {
                // This branch is reached after release() was called without a reconfiguration,
                // because configure always sets the context on success.
                configure(createSourceFrom(createDefaultSource()));
            } catch (LogConfigureException lce) {
                getLogger().fatalError("Unable to create default Log config Source", lce);
            }

        }
    }

    private File createDefaultSource() {
        // For example, an EF root of /opt/ef gives /opt/ef/conf/log.server.xconf.
        return new File(new File(Utils.getEfRoot(), "conf"), "log.server.xconf");
    }

}
