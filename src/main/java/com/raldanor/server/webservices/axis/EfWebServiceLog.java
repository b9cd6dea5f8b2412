/*
 * Adapts the RaldaNor log to the commons-logging Log interface, so code written against commons
 * logging writes into the RaldaNor log. Every message is turned into text with String.valueOf, so
 * a null message is logged as "null" rather than failing. Trace has no level of its own in the
 * target log: it shares the debug level and its enabled check. Fatal goes to the target's
 * fatalError level. Throwables are passed along with the message text.
 */
package com.raldanor.server.webservices.axis;

import org.apache.commons.logging.Log;

/**
 * A commons logging logger writing to a RaldaNor logger. Trace goes to debug and fatal to fatal
 * error.
 */
public class EfWebServiceLog implements Log {

    private final com.raldanor.common.utils.log.Log log;

    public EfWebServiceLog(final com.raldanor.common.utils.log.Log log) {
        this.log = log;
    }

    @Override
    public boolean isTraceEnabled() {
        // Trace is enabled exactly when debug is, which matches trace() writing at debug level.
        return log.isDebugEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled() {
        // The target log calls this level fatal error, so its check answers for fatal.
        return log.isFatalErrorEnabled();
    }

    @Override
    public void trace(final Object message) {
        // String.valueOf calls toString on any object and never throws on null.
        log.debug(String.valueOf(message));
    }

    @Override
    public void trace(final Object message, final Throwable t) {
        log.debug(String.valueOf(message), t);
    }

    @Override
    public void debug(final Object message) {
        log.debug(String.valueOf(message));
    }

    @Override
    public void debug(final Object message, final Throwable t) {
        log.debug(String.valueOf(message), t);
    }

    @Override
    public void info(final Object message) {
        log.info(String.valueOf(message));
    }

    @Override
    public void info(final Object message, final Throwable t) {
        log.info(String.valueOf(message), t);
    }

    @Override
    public void warn(final Object message) {
        log.warn(String.valueOf(message));
    }

    @Override
    public void warn(final Object message, final Throwable t) {
        log.warn(String.valueOf(message), t);
    }

    @Override
    public void error(final Object message) {
        log.error(String.valueOf(message));
    }

    @Override
    public void error(final Object message, final Throwable t) {
        log.error(String.valueOf(message), t);
    }

    @Override
    public void fatal(final Object message) {
        log.fatalError(String.valueOf(message));
    }

    @Override
    public void fatal(final Object message, final Throwable t) {
        log.fatalError(String.valueOf(message), t);
    }
}
