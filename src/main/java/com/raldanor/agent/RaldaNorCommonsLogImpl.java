/*
 * Adapts a project log to the Commons Logging Log interface, forwarding each level to the matching
 * call and turning messages into strings first. Trace has no level of its own here: trace calls
 * and isTraceEnabled go to debug, while fatal maps to fatalError.
 */
package com.raldanor.agent;

import org.apache.commons.logging.Log;

class RaldaNorCommonsLogImpl implements Log {

	/**
	 * Set once by the constructor; every method forwards to it.
	 */
	private com.raldanor.common.utils.log.Log theLog;

	RaldaNorCommonsLogImpl(com.raldanor.common.utils.log.Log log) {
		theLog = log;
	}

	@Override
	public boolean isDebugEnabled() {
		return theLog.isDebugEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return theLog.isErrorEnabled();
	}

	@Override
	public boolean isFatalEnabled() {
		return theLog.isFatalErrorEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return theLog.isInfoEnabled();
	}

	@Override
	public boolean isTraceEnabled() {
		return isDebugEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return theLog.isWarnEnabled();
	}

	@Override
	public void trace(Object message) {
		// Passes a null throwable, so a plain trace ends in debug(message, null) rather than in
		// the one-argument debug.
		trace(message, null);
	}

	@Override
	public void trace(Object message, Throwable t) {
		debug(message, t);
	}

	@Override
	public void debug(Object message) {
		theLog.debug(toText(message));
	}

	@Override
	public void debug(Object message, Throwable t) {
		theLog.debug(toText(message), t);
	}

	@Override
	public void info(Object message) {
		theLog.info(toText(message));
	}

	@Override
	public void info(Object message, Throwable t) {
		theLog.info(toText(message), t);
	}

	@Override
	public void warn(Object message) {
		theLog.warn(toText(message));
	}

	@Override
	public void warn(Object message, Throwable t) {
		theLog.warn(toText(message), t);
	}

	@Override
	public void error(Object message) {
		theLog.error(toText(message));
	}

	@Override
	public void error(Object message, Throwable t) {
		theLog.error(toText(message), t);
	}

	@Override
	public void fatal(Object message) {
		theLog.fatalError(toText(message));
	}

	@Override
	public void fatal(Object message, Throwable t) {
		theLog.fatalError(toText(message), t);
	}

	/**
	 * A null message stays null instead of becoming the text "null"; what the wrapped log does
	 * with null is up to that log.
	 */
	private static String toText(Object message) {
		return message == null ? null : message.toString();
	}
}
