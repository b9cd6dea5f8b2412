/*
 * Builds interactive sessions from a scriptlet environment's properties, runs them either as grid
 * jobs or through a named delegate backend, and wraps existing session spoolers again by reading
 * their stored metadata. `create` collects the base metadata into a context and picks the delegate
 * or grid path. Both paths then call `executeCreateSessionService`, which runs the
 * "create.session" service and attaches the metadata, including the session type, to the returned
 * spooler. `load` and `wrap` later rely on that type metadata, or on the jobmanager and delegate
 * keys, to choose the wrapper class. Every `create` call writes one audit entry, success or
 * failure.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.utils.AuditLog;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.repository.SpoolerDetails;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

// SUPPRESS CHECKSTYLE It is a Factory, this is only complexity introduced
//					    to allow session to be loaded
public class SessionFactory {

	/**
	 * Property keys read from the environment, shared with tests: cluster, name, project and
	 * interactive class are copied both into metadata and onto the session.
	 */
	@VisibleForTesting
	/* casper:package-scope */ static final String CLUSTER_PARAM = "cluster";
	@VisibleForTesting
	/* casper:package-scope */ static final String NAME_PARAM = "name";
		
	@VisibleForTesting
	/* casper:package-scope */ static final String PROJECT_PARAM = "project";
	
	@VisibleForTesting
	/* casper:package-scope */ static final String INTERACTIVE_CLASS_PARAM = "interactiveClass";
	
	/**
	 * Remaining property keys are used only inside this factory to resolve backend, OS,
	 * screenshot, queue and submit parameters.
	 */
	private static final String COMMAND_PARAM = "command";	
	
	private static final String SCREENSHOT_PARAM = "screenshot";	
	
	private static final String REMOTE_PARAM = "remote";	
	
	private static final String DELEGATE_PARAM = "delegate";	
	
	private static final String JOBMANAGER_PARAM = "jobmanager";
	
	private static final String OS_PARAM = "os";	
	
	private static final String SUBMIT_OPTIONS_PARAM = "submitopts";
	
	private static final String QUEUE_PARAM = "queue";

	/**
	 * Service id looked up on the backend to check submit support, and also sent as the
	 * "_actionid" parameter.
	 */
	private static final String SUBMIT_SERVICE_ID = "submit";
	
	/**
	 * Grant adds grantServerWrite=true to the create parameters, while Nope leaves that parameter
	 * out; delegate sessions always use Grant, and grid sessions use it only for the "windows" OS.
	 */
	private static enum ServerWrite {
		Grant,
		Nope
	}
	
	/**
	 * Runs after the backend session exists, so a missing property simply passes null to the
	 * setter; only the cluster goes through `Utils.getDefaults` instead of a plain lookup.
	 */
	@VisibleForTesting
	/* casper:package-scope */ static void
		setSessionAttributes(
				final Properties env,
				final SessionWrapper session) {
		session.setInteractiveClass(
				env.getProperty(INTERACTIVE_CLASS_PARAM));
		session.setName(env.getProperty(NAME_PARAM));
		session.setProject(env.getProperty(PROJECT_PARAM));
		session.setCluster(
				Utils.getDefaults(env, CLUSTER_PARAM));
	}
	
	
	public static SessionWrapper
		create(final ScriptletEnvironment raldanor)
			throws ExecuteException, TagNotFoundException {
		
		
		try {
			
			final Properties env = raldanor.getEnvironment();
			
			final Map<String, String> metadata = new HashMap<>();
			
			// Keys are only added for non-null values, so an absent property leaves no metadata
			// entry rather than a null one.
			putIfNotNull(metadata, "INTERACTIVE_SESSION_CLASS",
					env.getProperty(INTERACTIVE_CLASS_PARAM));
			putIfNotNull(metadata, "EF_SPOOLER_NAME",
					env.getProperty(NAME_PARAM));
			putIfNotNull(metadata, "EF_SPOOLER_PROJECT",
					env.getProperty(PROJECT_PARAM));
			putIfNotNull(metadata, "INTERACTIVE_SESSION_CLUSTER",
					Utils.getDefaults(env, CLUSTER_PARAM));
			
			final SessionFactory.SessionCreationContext context =
					new SessionFactory.SessionCreationContext(raldanor, env, metadata);
			
			final String delegate = env.getProperty(DELEGATE_PARAM);
			
			final SessionWrapper session;
			
			// A void delegate property selects the grid path; any other value is treated as the
			// delegate backend's name.
			if (EfUtils.isVoid(delegate)) {
				session = createGridSession(context);
			} else {
				session = createDelegateSession(context, delegate);
			}
			
			setSessionAttributes(env, session);

			// Success is audited only after the attributes are set, so an exception in
			// `setSessionAttributes` is audited as a failure instead.
			getAuditLog(raldanor).sessionCreationSuccess(session);
			
			return session;
			
			//SUPPRESS CHECKSTYLE We catch everything to audit the failure,
			//					  then rethrow it to the invoker
		} catch (RuntimeException | ExecuteException | TagNotFoundException e) {
			
			// The same exception object is rethrown after the failure entry, so callers see the
			// original type and message.
			getAuditLog(raldanor).sessionCreationFailure();
			
			throw e;
		}
	}	
	
	// SUPPRESS CHECKSTYLE This internal size is here just to avoid passing too
	//                     many parameters to createDelegateSession and
	//                     createGridSession
	private static class SessionCreationContext {
	
		/**
		 * Groups the scriptlet environment, its properties and the shared metadata map for the two
		 * creation paths; all three are set once at construction.
		 */
		private final ScriptletEnvironment raldanor;
		private final Properties env;
		private final Map<String, String> metadata;
		
		SessionCreationContext(
				ScriptletEnvironment raldanor,
				Properties env,
				Map<String, String> metadata) {

			this.raldanor = raldanor;
			this.env = env;
			this.metadata = metadata;
		}
	}

	private static SessionWrapper
		createDelegateSession(
				final SessionCreationContext context,
				final String delegate)
			throws UnsupportedOperationException, ExecuteException,
					TagNotFoundException, IllegalArgumentException {
		
		
		// The delegate must offer a "submit" service, otherwise creation stops here with
		// UnsupportedOperationException before any session service runs.
		final ServiceDetails submitService =
				Utils.getDelegateService(context.raldanor, delegate, SUBMIT_SERVICE_ID);
		
		if (null == submitService) {
			final String message = String.format(
				"Delegate Session manager (%s) does not support submit operation.",
				delegate);
			
			throw new UnsupportedOperationException(message);
		}

		final String screenshot = Utils.getDefaults(context.raldanor.getEnvironment(), SCREENSHOT_PARAM);
		final String os = Utils.getDefaults(context.env, OS_PARAM);
		final String remote = Utils.getDefaults(context.env, REMOTE_PARAM);
		
		// The cluster was already resolved through the defaults in `create`, so it is read back
		// from metadata rather than looked up a second time.
		final String cluster = context.metadata.get("INTERACTIVE_SESSION_CLUSTER");
		
		final String submitOptions = context.env.getProperty(SUBMIT_OPTIONS_PARAM);
		// Unlike the grid path, this writes into the context's map directly, so the submit options
		// end up in the same map object that `create` built.
		putIfNotNull(context.metadata, "INTERACTIVE_SESSION_SUBMIT_OPTS", submitOptions);
		
		final SpoolerDetails sessionSpooler =
				executeCreateSessionService(context.raldanor,
						screenshot, ServerWrite.Grant, AbstractSessionWrapper.SessionType.Delegate,
						cluster, os, delegate, remote, context.metadata);
		
		return new DelegateSessionWrapper(context.raldanor, sessionSpooler);
		
	}
	
	private static SessionWrapper
		createGridSession(
				final SessionCreationContext context)
			throws UnsupportedOperationException, ExecuteException,
					TagNotFoundException, IllegalArgumentException {
		

		// The OS is resolved first because the jobmanager, remote and queue lookups take it as an
		// extra argument, and the queue lookup also takes the remote and jobmanager values.
		final String os = Utils.getDefaults(context.env, OS_PARAM);
		final String jobmanager = Utils.getDefaults(context.env, JOBMANAGER_PARAM, os);
		final String remote = Utils.getDefaults(context.env, REMOTE_PARAM, os);

		final String queue = Utils.getDefaults(context.env, QUEUE_PARAM, remote, os, jobmanager);
		
		final ServiceDetails submitService =
				Utils.getJobManagerService(context.raldanor, jobmanager, os, SUBMIT_SERVICE_ID);
		
		// A null submit service means this jobmanager and OS pair cannot run sessions, for example
		// jobmanager "x" with OS "y" yields "Job manager (x) does not support (y) OS.".
		if (null == submitService) {
			final String message = String.format(
				"Job manager (%s) does not support (%s) OS.",
				jobmanager, os);
			
			throw new UnsupportedOperationException(message);
		}

		

		final String screenshot = Utils.getDefaults(context.env, SCREENSHOT_PARAM, os);
		
		final String cluster = context.metadata.get("INTERACTIVE_SESSION_CLUSTER");
		
		// Queue and command go into a copy, so the context's map stays as `create` left it.
		final Map<String, String> sessionMetadata = new HashMap<String, String>(context.metadata);
		
		putIfNotNull(sessionMetadata, "INTERACTIVE_SESSION_QUEUE", queue);
		putIfNotNull(
				sessionMetadata,
				"INTERACTIVE_SESSION_COMMAND",
				context.env.getProperty(COMMAND_PARAM));
		
		final SpoolerDetails sessionSpooler =
				executeCreateSessionService(
						context.raldanor,
						screenshot,
						"windows".equals(os) ? ServerWrite.Grant : ServerWrite.Nope,
						AbstractSessionWrapper.SessionType.Grid,
						cluster, os, jobmanager, remote, sessionMetadata);

		return new GridSessionWrapper(context.raldanor, sessionSpooler);
		
	}
	
	
	
	private static SpoolerDetails
	executeCreateSessionService(
			final ScriptletEnvironment raldanor,
			final String defaultScreenshot,
			final ServerWrite serverWrite,
			final AbstractSessionWrapper.SessionType sessionType,
			final String cluster,
			final String os,
			final String sessionBackend, // jobmanager and delegate
			final String remote,
			final Map<String, String> metadata)
					throws ExecuteException, TagNotFoundException,
					IllegalArgumentException {
		
		// Each non-null setting is sent as a service parameter and also written into the caller's
		// metadata map, which is then stored on the new spooler.
		final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();

		builder.put("defaultScreenshot", defaultScreenshot);
		
		if (ServerWrite.Grant == serverWrite) {
			builder.put("grantServerWrite", "true");
		}
		
		// The type is recorded in metadata so that `detectSessionType` can later rebuild the right
		// wrapper from the spooler alone.
		builder.put("sessionType", sessionType.name());
		metadata.put("INTERACTIVE_SESSION_TYPE", sessionType.name());
		
		if (null != cluster) {
			builder.put("cluster", cluster);
			metadata.put("INTERACTIVE_SESSION_CLUSTER", cluster);
		}
		
		if (null != os) {
			builder.put("os", os);
			metadata.put("INTERACTIVE_SESSION_OS", os);
		}
		
		// The backend is always sent as "sessionBackend", but its metadata key depends on the
		// type: JOBMANAGER for Grid, DELEGATE for Delegate.
		if (null != sessionBackend) {
			builder.put("sessionBackend", sessionBackend);
			
			if (sessionType == AbstractSessionWrapper.SessionType.Grid) {
				metadata.put("INTERACTIVE_SESSION_JOBMANAGER", sessionBackend);
			} else if (sessionType == AbstractSessionWrapper.SessionType.Delegate) {
				metadata.put("INTERACTIVE_SESSION_DELEGATE", sessionBackend);
			}
		}
		
		if (null != remote) {
			builder.put("remote", remote);
			metadata.put("INTERACTIVE_SESSION_REMOTE", remote);
		}
		
		builder.put("_actionid", SUBMIT_SERVICE_ID);
		
		final ServiceDetails service =
				Utils.getInteractiveSessionService(raldanor, "create.session");
		
		// The service reply is expected to carry an "ef:spooler" element whose "uri" attribute
		// names the new session's spooler.
		final Element efSpooler = Utils.execute(raldanor, service, "ef:spooler", builder);
		
		final String sessionUri = efSpooler.getAttribute("uri");
		if (EfUtils.isVoid(sessionUri)) {
			throw new IllegalArgumentException("Cannot create a session from a null sessionUri.");
		}
		
		// The uri must resolve to a spooler in this environment; otherwise creation fails with
		// IllegalArgumentException, which `create` audits as a failure.
		final SpoolerDetails spooler = raldanor.getSpooler(sessionUri);
		if (null == spooler) {
			throw new IllegalArgumentException(
					String.format("Cannot find spooler for sessionUri (%s).", sessionUri));
		}
		
		if (null != metadata) {
			spooler.setMetadata(metadata);
		}
		
		return spooler;
		
	}
	
	/**
	 * Only null is skipped; empty strings are still stored.
	 */
	private static void
		putIfNotNull(
				final Map<String, String> metadata,
				final String key,
				final String value) {
		if (null != value) {
			metadata.put(key, value);
		}
	}
	
	/**
	 * Builds no new backend session; it only picks the wrapper class from the spooler's metadata,
	 * and `detectSessionType` throws before the switch when no type can be found.
	 */
	public static SessionWrapper
		wrap(final ScriptletEnvironment raldanor, final SpoolerDetails spooler) {

		final SessionWrapper session;
		
		switch (detectSessionType(spooler)) {
		case Delegate:
			session = new DelegateSessionWrapper(raldanor, spooler);
			break;
		case Grid:
			session = new GridSessionWrapper(raldanor, spooler);
			break;
		default:
			throw new IllegalArgumentException(String.format(
					"The sessionUri (%s) does not have a valid INTERACTIVE_SESSION_TYPE metadata.",
					spooler.getUri()));
		}
		
		return session;
	}
	
	private static AbstractSessionWrapper.SessionType
	detectSessionType(final SpoolerDetails spooler)
			throws IllegalArgumentException {
		
		AbstractSessionWrapper.SessionType result;
		
		// An explicit type wins. Without one, a JOBMANAGER key means Grid and a DELEGATE key means
		// Delegate, and a spooler with both keys is treated as Grid.
		final String sessionTypeMetadata = spooler.getMetadata("INTERACTIVE_SESSION_TYPE");
		
		if (null == sessionTypeMetadata) {
		
			if (null != spooler.getMetadata("INTERACTIVE_SESSION_JOBMANAGER")) {
				result = AbstractSessionWrapper.SessionType.Grid;
			} else if (null != spooler.getMetadata("INTERACTIVE_SESSION_DELEGATE")) {
				result = AbstractSessionWrapper.SessionType.Delegate;
			} else {
				throw new IllegalArgumentException(
						"The sessionUri (" + spooler.getUri() + ") does not have a valid INTERACTIVE_SESSION_TYPE metadata.");
			}
			
		} else {
			try {
				// `valueOf` is case-sensitive, so "Grid" passes but "grid" is rethrown as the same
				// invalid-metadata message that names the uri.
				result = AbstractSessionWrapper.SessionType.valueOf(sessionTypeMetadata);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(
						"The sessionUri (" + spooler.getUri() + ") does not have a valid INTERACTIVE_SESSION_TYPE metadata.");
			}
		}
		
		return result;
	}
	
	private static AuditLog getAuditLog(final ScriptletEnvironment raldanor) {
		// A new AuditLog is built for each call, so a success or failure entry never shares an
		// instance with another call.
		return new AuditLog(raldanor);
	}
	
	public static SessionWrapper load(
			final ScriptletEnvironment raldanor,
			final String sessionUri) {

		
		// The uri is checked before the environment, so a void uri is reported even when
		// raldanor is null.
		if (EfUtils.isVoid(sessionUri)) {
			throw new IllegalArgumentException("Cannot load a session from a null sessionUri.");
		}
		
		if (raldanor == null) {
			throw new IllegalArgumentException("Cannot load a session with a null ScriptletEnvironment.");
		}
		
		// Loading only looks up an existing spooler and wraps it; nothing is submitted and no
		// audit entry is written.
		final SpoolerDetails spooler = raldanor.getSpooler(sessionUri);
		if (null == spooler) {
			throw new IllegalArgumentException("The sessionUri (" + sessionUri + ") does not refer to a valid session.");
		}
		
		return wrap(raldanor, spooler);
	}
	
}
