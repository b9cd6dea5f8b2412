/*
 * Base for servlets that won't start under a superuser account unless a property allows it, and
 * that route every GET and POST through one traced path. init checks the JVM user first; doGet and
 * doPost are final and both go to doCall, which packs the servlet, request and response into a
 * closure and hands it, with the cached @Traced annotation, to the Timing aspect. The closure
 * calls doCallBody, which fills the current context and only then calls the subclass's doService.
 * Static error helpers send an HTTP error and record the first exception on the request.
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class ConfiguredServlet extends HttpServlet {
	protected static final String YEAR = "@YEAR@";

	protected static final String SERVLET_EXCEPTION = "javax.servlet.error.exception";

	protected static final String PROFILE_TOTAL = "Tot";

	private static final String NULL_USERNAME = "RaldaNor cannot determine the user running the application server. " +
			"This problem is probably due to a critical error in the Java Virtual Machine configuration and could lead to severe security problems. " +
			"For this reason the RaldaNor server will be shut down immediately.";

	private static final String SUPER_USER_NOT_ALLOWED = "For security reasons the application server running RaldaNor is not allowed to run as super-user. " +
			"The RaldaNor server will be shut down immediately.";

	private static final String JVM_RUNS_AS_SUPER_USER = "The JVM is running as super user, this could open several security holes.";

	private static final String EF_ALLOW_SUPERUSER_JVM = "ef.allow.superuser.JVM";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Runs after super.init and before RaldaNorURLConnection.init, so a refused account aborts
		// init before the connection setup happens.
		checkUserRunningJVM();

		RaldaNorURLConnection.init();
	}

	// ensure that the user running the RaldaNor JVM is _not_ a superuser
	private void checkUserRunningJVM() throws ServletException {
		// The check relies on the user.name system property; a void name is treated as fatal
		// rather than let through.
		String username = System.getProperty("user.name");
		if (Utils.isVoid(username)) {
			getLog().fatalError(NULL_USERNAME);
			throw new ServletException(NULL_USERNAME);
		}

		// A superuser account is allowed only when ef.allow.superuser.JVM is true, and even then a
		// warning is logged.
		if (isWindowsSuperUser(username) || isUnixSuperUser(username)) {
			if (!allowSuperUserToRunJVM()) {
				getLog().fatalError(SUPER_USER_NOT_ALLOWED);
				throw new ServletException(SUPER_USER_NOT_ALLOWED);

			}

			getLog().warn(JVM_RUNS_AS_SUPER_USER);
		}
	}

	private boolean allowSuperUserToRunJVM() {
		return Utils.isTrue(Utils.getProperty(EF_ALLOW_SUPERUSER_JVM));
	}

	/**
	 * On Windows only the name "administrator", in any letter case, counts; every other name is
	 * let through with a warning. Off Windows this returns false.
	 */
	private boolean isWindowsSuperUser(String username) {
		boolean isWindowsSuperUser = false;
		if (Utils.isWindows()) {
			if (username.equalsIgnoreCase("administrator")) {
				isWindowsSuperUser = true;
			} else {
				if (getLog().isWarnEnabled()) {
					getLog().warn("Could not determine if '" + username + "' is a super user. " +
						"Letting the JVM run with '" + username + "' privileges.");
				}
			}

		}
		return isWindowsSuperUser;
	}

	/**
	 * Exact, case-sensitive match on "root", and only off Windows, so this and the Windows check
	 * never both hold.
	 */
	private boolean isUnixSuperUser(String username) {
		return !Utils.isWindows() && username.equals("root");
	}

	protected <T> T locate(Class<T> key) {
		return Utils.locate(key);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	protected abstract void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doCall(request, response);
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doCall(request, response);
	}

	/**
	 * This method never calls doService directly; it builds a closure that does and lets Timing
	 * run it.
	 */
	@Traced(tag = "{$name}")
	private void doCall(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// run doCallBody through the timing aspect
			JoinPoint joinPoint = Factory.makeJP(doCallJoinPoint, this, this, request, response);
			Timing timing = Timing.aspectOf();
			// The order servlet, request, response, join point is what DoCallClosure.run reads by
			// position; reordering it breaks the casts there.
			Object[] state = new Object[] { this, request, response, joinPoint };
			ProceedingJoinPoint proceedingJoinPoint = new DoCallClosure(state).linkClosureAndJoinPoint(69648);
			// Looked up reflectively on the first request and kept in a static field; concurrent
			// first calls may each look it up but store the same annotation.
			Annotation annotation = tracedAnnotation;
			if (annotation == null) {
				annotation = ConfiguredServlet.class
						.getDeclaredMethod("doCall", HttpServletRequest.class, HttpServletResponse.class)
						.getAnnotation(Traced.class);
				tracedAnnotation = annotation;
			}
			// Any throwable coming out of the timed call, checked or not, reaches rethrow
			// unchanged.
			timing.addTimingStatistics(proceedingJoinPoint, (Traced) annotation);
		} catch (Throwable thrown) {
			// Throwing the returned value only satisfies the compiler; rethrow itself always
			// throws.
			throw rethrow(thrown);
		}
	}

	protected static Log getLog() {
		return LogFactory.getLog(ConfiguredServlet.class);
	}

	protected String getStackTraceAsString(final Throwable throwable) {
		return getStackTraceAsString(throwable, false);
	}

	/**
	 * Returns an empty string for a null throwable; escapeXml lets the trace be embedded in XML or
	 * HTML markup.
	 */
	protected String getStackTraceAsString(Throwable throwable, final boolean escape) {
		String stackTrace = "";
		if (throwable != null) {
			stackTrace = Utils.asString(throwable);
			if (escape) {
				stackTrace = StringEscapeUtils.escapeXml(stackTrace);
			}
		}
		return stackTrace;
	}

	public static void error(HttpServletRequest request, HttpServletResponse response, String errorMessage) throws IOException {
		error(request, response, errorMessage, null);
	}

	/**
	 * The overloads all narrow to the five-argument form, defaulting the status to 500 and, for
	 * the response-only forms, the request to null.
	 */
	public static void error(HttpServletRequest request, HttpServletResponse response, String errorMessage, Throwable throwable) throws IOException {
		error(request, response, errorMessage, throwable, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	public static void error(HttpServletResponse response, String errorMessage, Throwable throwable) throws IOException {
		error(response, errorMessage, throwable, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	public static void error(HttpServletResponse response, String errorMessage, Throwable throwable, int errorCode) throws IOException {
		error(null, response, errorMessage, throwable, errorCode);
	}

	public static void error(HttpServletRequest request, HttpServletResponse response, String errorMessage, Throwable throwable, int errorCode) throws IOException {
		// Once the response is committed its headers are already sent, so sendError is skipped and
		// the error is only logged with its code and message.
		if (!response.isCommitted()) {
			getLog().debug("Response is not committed, returning error to the client");
			// Only the first exception recorded on a request is kept; a null request skips
			// recording altogether.
			if (request != null && !hasException(request)) {
				request.setAttribute(SERVLET_EXCEPTION, throwable);
			}
			getLog().debug("Response has content type: " + response.getContentType());
			response.sendError(errorCode, errorMessage);
		} else {
			getLog().warn("Response is already committed, cannot return error to the client. " +
				"ErrorCode (" + errorCode + "), message (" + errorMessage + ")", throwable);
		}
	}

	public static boolean hasException(HttpServletRequest request) {
		if (request.getAttribute(SERVLET_EXCEPTION) != null) {
			return true;
		}
		return false;
	}

	private Set<String> errors;

	/**
	 * @param throwable
	 * @return true iif the exception is a "real" problem to log (this method
	 *         should return false for ignorable exceptions)
	 */
	protected boolean isLoggable(final Throwable throwable) {
		// Matches on the simple class name, so the package is ignored: any class named
		// ClientAbortException counts as ignorable.
		return !getIgnorableErrors().contains(throwable.getClass().getSimpleName());
	}

	/**
	 * Built lazily under the servlet's monitor; addIgnorableErrors runs once, on the first
	 * isLoggable call, and may add further simple names.
	 */
	private synchronized Set<String> getIgnorableErrors() {
		if (errors == null) {
			errors = new HashSet<String>(Arrays.asList("ClientAbortException"));
			addIgnorableErrors(errors);
		}
		return errors;
	}

	/**
	 * Hook for subclasses; the default adds nothing beyond ClientAbortException.
	 */
	protected void addIgnorableErrors(Set<String> errors) {
	}

	/**
	 * Stores the request and response in the current context
	 * 
	 * @param request
	 * @param response
	 */
	private void initContext(HttpServletRequest request, HttpServletResponse response) {
		// Stored before doService runs so code it calls can reach them through ContextUtils.
		ContextUtils.getContext().setRequest(request);
		ContextUtils.getContext().setResponse(response);
	}

	private void initResponseProperties() {
		// A new ResponseProperties for each request replaces whatever the context held before.
		ContextUtils.getContext().setResponseProperties(new ResponseProperties());
	}

	// --------------------------------------------------------------------------------
	// Aspectj's be all
	// --------------------------------------------------------------------------------

	private static JoinPoint.StaticPart doCallJoinPoint;
	private static Annotation tracedAnnotation;

	static {
		// The static join point part is built once per class load; doCall reuses it on every
		// request.
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("ConfiguredServlet.java", ConfiguredServlet.class);
		doCallJoinPoint =
			factory.makeSJP("method-execution", factory.makeMethodSig("2", "doCall", "com.raldanor.server.ConfiguredServlet", "javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpServletResponse", "request:response", "javax.servlet.ServletException:java.io.IOException", "void"), 160);
	}

	/**
	 * Called from DoCallClosure.run; exceptions from doService leave through rethrow without
	 * wrapping.
	 */
	final static void doCallBody(ConfiguredServlet self, HttpServletRequest request, HttpServletResponse response, JoinPoint thisJoinPoint) {
		try {
			// initialize the context otherwise we don't have access to the
			// request and response objects
			self.initContext(request, response);
			// Context first, then response properties, then doService, which may rely on both.
			self.initResponseProperties();

			// finally invokes the implementation method
			self.doService(request, response);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is unchecked and does nothing at run time, so the original throwable,
		// checked exceptions included, is thrown as-is without being declared.
		throw (T) thrown;
	}

}
