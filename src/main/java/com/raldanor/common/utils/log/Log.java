/*
 * Null-tolerant wrapper over an Avalon logger. Every logging and is-enabled method reads the
 * backend once through getLogger, then calls it, or, when it is null, does nothing and reports the
 * level disabled. Subclasses can override getLogger to pick the backend on each call. release
 * makes a plain Log silent by dropping its backend.
 */
package com.raldanor.common.utils.log;

import org.apache.avalon.framework.logger.Logger;

/**
 * The RaldaNor log: an Avalon {@link Logger} that hands every call on to the backend logger it
 * wraps. A Log built without a backend discards what it is given.
 */
public class Log implements Logger {
    /**
     * Volatile so that a release on one thread is seen by logging threads, which read the field
     * once into a local before use.
     */
    private volatile Logger logger;

    /**
     * A log with no backend.
     */
    public Log() {
        this(null);
    }

    public Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return the backend that receives the calls, null when there is none
     */
    protected Logger getLogger() {
        return logger;
    }

    /**
     * @return the child log of the given category
     */
    public Log getLog(String name) {
        // A Log without a backend gives child logs without a backend, so the whole subtree stays
        // silent.
        Logger current = getLogger();
        return new Log(current == null ? null : current.getChildLogger(name));
    }

    /**
     * Detaches this log from its backend; it discards what it is given from now on.
     */
    public void release() {
        logger = null;
    }

    /**
     * Marks the start of a new logging session in the log.
     */
    public void newSession() {
        // Written at info level, so it does not appear when only warnings and errors are enabled.
        info("---------------- new session ----------------");
    }

    public void debug(String message) {
        // Reading the backend into a local means a concurrent release cannot turn it null between
        // the check and the call.
        Logger current = getLogger();
        if (current != null) current.debug(message);
    }

    public void debug(String message, Throwable throwable) {
        Logger current = getLogger();
        if (current != null) current.debug(message, throwable);
    }

    public boolean isDebugEnabled() {
        Logger current = getLogger();
        // With no backend every level reports disabled, so callers that guard with isDebugEnabled
        // skip building their messages.
        return current != null && current.isDebugEnabled();
    }

    public void info(String message) {
        Logger current = getLogger();
        if (current != null) current.info(message);
    }

    public void info(String message, Throwable throwable) {
        Logger current = getLogger();
        if (current != null) current.info(message, throwable);
    }

    public boolean isInfoEnabled() {
        Logger current = getLogger();
        return current != null && current.isInfoEnabled();
    }

    public void warn(String message) {
        Logger current = getLogger();
        if (current != null) current.warn(message);
    }

    public void warn(String message, Throwable throwable) {
        Logger current = getLogger();
        if (current != null) current.warn(message, throwable);
    }

    public boolean isWarnEnabled() {
        Logger current = getLogger();
        return current != null && current.isWarnEnabled();
    }

    public void error(String message) {
        Logger current = getLogger();
        if (current != null) current.error(message);
    }

    public void error(String message, Throwable throwable) {
        Logger current = getLogger();
        if (current != null) current.error(message, throwable);
    }

    public boolean isErrorEnabled() {
        Logger current = getLogger();
        return current != null && current.isErrorEnabled();
    }

    public void fatalError(String message) {
        Logger current = getLogger();
        if (current != null) current.fatalError(message);
    }

    public void fatalError(String message, Throwable throwable) {
        Logger current = getLogger();
        if (current != null) current.fatalError(message, throwable);
    }

    public boolean isFatalErrorEnabled() {
        Logger current = getLogger();
        return current != null && current.isFatalErrorEnabled();
    }

    public Logger getChildLogger(String name) {
        // Returns a Log rather than the backend's own child, so the child keeps the null handling
        // and any subclass behaviour of getLog.
        return getLog(name);
    }
}
