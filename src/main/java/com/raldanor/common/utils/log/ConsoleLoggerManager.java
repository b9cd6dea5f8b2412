package com.raldanor.common.utils.log;

import org.apache.avalon.framework.logger.ConsoleLogger;

/**
 * The ConsoleLoggerManager is a log manager that uses the ConsoleLogger to log on the standard
 * output of the current process.
 *
 *
 */
public class ConsoleLoggerManager implements RaldaNorLoggerManager {
    public static final int DEBUG = ConsoleLogger.LEVEL_DEBUG;
    public static final int INFO = ConsoleLogger.LEVEL_INFO;
    public static final int WARN = ConsoleLogger.LEVEL_WARN;
    public static final int ERROR = ConsoleLogger.LEVEL_ERROR;
    public static final int FATAL = ConsoleLogger.LEVEL_FATAL;
    public static final int NONE = ConsoleLogger.LEVEL_DISABLED;

    private Log itsLog;
    private final int itsLogLevel;

    /**
     * Constructor.
     *
     * @param logLevel
     *            The log level, see the log level constants of this class.
     */
    public ConsoleLoggerManager(int logLevel) {
        check(logLevel);
        this.itsLogLevel = logLevel;
        this.createLog(logLevel);
    }

    /**
     * Only the six level constants are accepted, so a bad level fails at construction rather than
     * when logging.
     */
    private void check(int logLevel) {
        switch (logLevel) {
        case DEBUG:
        case INFO:
        case WARN:
        case ERROR:
        case FATAL:
        case NONE:
            break;
        default: throw new IllegalArgumentException("'" + logLevel + "' is an unknown log level.");
        }
    }

    private void createLog(int logLevel) {
        // One Log is built and shared by every getLog call until release().
        if (itsLog == null) itsLog = new Log(new ConsoleLogger(logLevel));
    }

    /**
     * {@inheritDoc}
     */
    public Log getLog(String category) {
        // Recreates the Log after release(), using the level kept from construction.
        createLog(itsLogLevel);
        return itsLog.getLog(category);
    }

    /**
     * {@inheritDoc}
     */
    public void release() {
        itsLog = null;
    }
}
