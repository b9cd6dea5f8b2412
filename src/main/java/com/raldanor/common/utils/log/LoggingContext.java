/*
 * Each thread gets its own instance from a ThreadLocal. add and remove update its map and also the
 * backend context chosen globally by setLoggingContext; get reads only the map.
 */
package com.raldanor.common.utils.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values of the current thread that the log formatters print (user, uri, service, TID...). They
 * are mirrored into the context of the backend in use (Logkit's ContextMap or Log4j's MDC) so that
 * the stock patterns can print them too.
 */
public final class LoggingContext {
    public static final int LOGKIT = 0;
    public static final int LOG4J = 1;

    /**
     * Global and volatile: switching the backend affects all threads, but values already mirrored
     * stay in the previous backend's context.
     */
    private static volatile int loggingContext = LOGKIT;
    private static final ThreadLocal<LoggingContext> CURRENT = ThreadLocal.withInitial(LoggingContext::new);

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    private LoggingContext() {
    }

    /**
     * @param context
     *            the backend whose context is filled: 0 Logkit, 1 Log4j
     */
    public static void setLoggingContext(int context) {
        loggingContext = context;
    }

    public static LoggingContext getCurrentLoggingContext() {
        return CURRENT.get();
    }

    public void add(String key, Object value) {
        if (key == null) return;
        // A null value removes the key, which keeps the map and the backend context in step; a
        // null key is ignored.
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        if (loggingContext == LOG4J) {
            org.apache.log4j.MDC.put(key, value);
        } else {
            org.apache.log.ContextMap.getCurrentContext().set(key, value);
        }
    }

    public Object get(String key) {
        return key == null ? null : values.get(key);
    }

    public void remove(String key) {
        if (key == null) return;
        values.remove(key);
        if (loggingContext == LOG4J) {
            org.apache.log4j.MDC.remove(key);
        } else {
            // The Logkit entry is overwritten with null to drop the value.
            org.apache.log.ContextMap.getCurrentContext().set(key, null);
        }
    }
}
