/*
 * Each log handed out is a ManagedLog that stores only its category and asks getManager for the
 * backend on every call. getManager returns the manager set last, or lazily builds a single
 * console manager as the fallback.
 */
package com.raldanor.common.utils.log;

import org.apache.avalon.framework.logger.Logger;

/**
 * Hands out the logs of the program. A log asks the current {@link RaldaNorLoggerManager} for its
 * category on every call, so a log taken before the manager is set (or before it is reconfigured)
 * follows it. Until a manager is set, logs go to the console at WARN level.
 */
public final class LogFactory {
    private static volatile RaldaNorLoggerManager manager;
    /**
     * Built on first use, and only under the class lock in getManager; kept once built.
     */
    private static RaldaNorLoggerManager consoleManager;

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String category) {
        return new ManagedLog(category);
    }

    public static void setRaldaNorLoggerManager(RaldaNorLoggerManager loggerManager) {
        manager = loggerManager;
    }

    /**
     * Releases the resources of the current manager; it rebuilds them on its next use.
     */
    public static void release() {
        RaldaNorLoggerManager current = manager;
        if (current != null) current.release();
    }

    /**
     * Synchronized so the console fallback is built only once, even when several threads log
     * before a manager is set.
     */
    private static synchronized RaldaNorLoggerManager getManager() {
        RaldaNorLoggerManager current = manager;
        if (current != null) return current;
        if (consoleManager == null) consoleManager = new ConsoleLoggerManager(ConsoleLoggerManager.WARN);
        return consoleManager;
    }

    private static final class ManagedLog extends Log {
        private final String category;

        ManagedLog(String category) {
            this.category = category;
        }

        @Override
        protected Logger getLogger() {
            Log log = getManager().getLog(category);
            return log == null ? null : log.getLogger();
        }

        @Override
        public Log getLog(String name) {
            // Children are named by joining with a dot; for example, log a.b asked for child c
            // looks up category a.b.c.
            return new ManagedLog(category + "." + name);
        }

        /**
         * Does nothing, so a ManagedLog is never detached; LogFactory.release acts on the manager
         * instead.
         */
        @Override
        public void release() {
            // the manager owns the backend
        }
    }
}
