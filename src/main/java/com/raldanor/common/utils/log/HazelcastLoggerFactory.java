/*
 * Hazelcast calls createLogger for each category and gets an adapter around the RaldaNor log of
 * that name. The adapter maps java.util.logging levels to log methods by threshold. Its reported
 * level is the lowest one the RaldaNor log has enabled, so Hazelcast can skip messages that would
 * be discarded.
 */
package com.raldanor.common.utils.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.hazelcast.logging.AbstractLogger;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LogEvent;
import com.hazelcast.logging.LoggerFactorySupport;

/**
 * Hazelcast logger factory (set as <code>hazelcast.logging.class</code>): Hazelcast logs go to the
 * RaldaNor log of the same category. FINEST and FINE map to debug, INFO to info, WARNING to warn
 * and SEVERE to error.
 */
public class HazelcastLoggerFactory extends LoggerFactorySupport {

    @Override
    protected ILogger createLogger(String name) {
        return new HazelcastLogger(LogFactory.getLog(name));
    }

    private static final class HazelcastLogger extends AbstractLogger {
        private final Log log;

        HazelcastLogger(Log log) {
            this.log = log;
        }

        @Override
        public void log(Level level, String message) {
            log(level, message, null);
        }

        @Override
        public void log(Level level, String message, Throwable thrown) {
            // Checked first because OFF has the largest intValue and would otherwise pass the
            // SEVERE test and be logged as an error.
            if (level == Level.OFF) {
                return;
            } else if (level.intValue() >= Level.SEVERE.intValue()) {
                log.error(message, thrown);
            } else if (level.intValue() >= Level.WARNING.intValue()) {
                log.warn(message, thrown);
            } else if (level.intValue() >= Level.INFO.intValue()) {
                log.info(message, thrown);
            } else {
                log.debug(message, thrown);
            }
        }

        @Override
        public void log(LogEvent logEvent) {
            LogRecord record = logEvent.getLogRecord();
            log(record.getLevel(), record.getMessage(), record.getThrown());
        }

        @Override
        public Level getLevel() {
            // With debug enabled everything is loggable, so FINEST is the lowest level; with
            // nothing enabled, OFF makes isLoggable false for every level.
            if (log.isDebugEnabled()) {
                return Level.FINEST;
            } else if (log.isInfoEnabled()) {
                return Level.INFO;
            } else if (log.isWarnEnabled()) {
                return Level.WARNING;
            } else if (log.isErrorEnabled()) {
                return Level.SEVERE;
            }
            return Level.OFF;
        }

        @Override
        public boolean isLoggable(Level level) {
            // For example, with only info enabled getLevel is INFO (800): WARNING (900) passes and
            // FINE (500) does not.
            return level != Level.OFF && level.intValue() >= getLevel().intValue();
        }
    }
}
