/*
 * Serves the server's HTTP service requests and turns each one into a single XML result document
 * rooted at an ef:result element. process runs a chain of checks (SDF parsing, logout state,
 * authentication, license token), then runs the service and moves its output under the result
 * root. execute runs the service directly after loading user preferences, with no authentication,
 * license token or license post-processing. Collaborators come from Utils.locate, and
 * initComponents must run before requests are served. Each execution holds the read side of rwl;
 * destroy takes the write side and keeps it, so it first waits for running executions to finish.
 */
package com.raldanor.server.repository;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.service.NullService;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.raldanor.server.enterprise.FullDataStructureProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.timing.Traced;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base Class for all RaldaNor Implementations.
 * 
 */
public abstract class AbstractRaldaNor extends RaldaNor {

	/**
	 * Shared by all instances because it is static; it removes spoolers after each execution so
	 * the response does not wait for repository deletes, and destroy shuts it down for every
	 * instance.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(10);

	/**
	 * Namespace URI given to every ef: element built here (result, profile, session list,
	 * metadata).
	 */
	private static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";
	
	private final String version;
	private LicenseManager licenseManager;
	/**
	 * Set once by destroy; getServiceExecutionNode reads it to refuse new executions that do not
	 * carry the EF_CALLSERVICE_REQUEST request attribute.
	 */
	private boolean isDestroyed;
	
	private final ServiceDefinitionStore serviceDefinitionStore;
	private final AuthorizationManager authorizationManager;
	private final ServiceExecutor serviceExecutor;
	private final DocParser docParser;
	private final SpoolerRepository spoolerRepository;
	private final AuthenticationManager authenticationManager;
	private final ServiceFactory serviceFactory;
	private final RaldaNorPostProcessor postProcessor;
	private final UserPreferencesManager prefManager;
	private final Service nullService;

	/**
	 * Only the steps inside the try block are wrapped into an Error; a failure in the earlier
	 * locate calls propagates unchanged.
	 */
	public AbstractRaldaNor() {
		// grabbing objects from EF Locator
		this.serviceDefinitionStore = getServiceDefinitionStore();
		this.authorizationManager = getAuthorizationManager();
		this.serviceExecutor = Utils.locate(ServiceExecutor.class);
		this.docParser = Utils.locate(DocParser.class);
		this.spoolerRepository = getSpoolerRepository();
		this.authenticationManager = Utils.locate(AuthenticationManager.class);
		this.serviceFactory = Utils.locate(ServiceFactory.class);
		this.postProcessor = Utils.locate(RaldaNorPostProcessor.class);
		this.prefManager = Utils.locate(UserPreferencesManager.class);

		try {
			// toString reads this.version, so the Error message built below shows a null version
			// if this call is what failed.
			this.version = getVersion();
			getLog().newSession();
			
			this.licenseManager = Utils.locate(LicenseManager.class);

			this.nullService = new NullService(spoolerRepository);
		} catch (Exception e) {
			throw new Error(this + " couldn't be created", e);
		}
	}

	/**
	 * Guarded by the synchronized initComponents; it stays false if initialization throws, so a
	 * later call retries the whole sequence.
	 */
	private boolean initialized = false;
	
	/**
	 * Package-level access to the lock that tracks running executions, used by
	 * awaitRunningServices.
	 */
	ReentrantReadWriteLock getReentrantReadWriteLock() {
		return rwl;
	}
	
	/**
	 * Returns the AuthorizationManager. It requires that the Utils class be
	 * initialized before.
	 * 
	 * @return the AuthorizationManager instance.
	 */
	AuthorizationManager getAuthorizationManager() {
		return Utils.locate(AuthorizationManager.class);
	}

	/**
	 * Returns the ServiceDefinitionStore. It requires that the Utils class be
	 * initialized before.
	 * 
	 * @return the ServiceDefinitionStore instance.
	 */
	ServiceDefinitionStore getServiceDefinitionStore() {
		return Utils.locate(ServiceDefinitionStore.class);
	}

	/* (non-Javadoc)
	 * @see com.raldanor.common.RaldaNor#initComponents()
	 */
	@Override
	public synchronized void initComponents() {
		// Repeat calls return here without restarting the scheduler or re-initializing the
		// providers.
		if (initialized) {
			return;
		}

		// Order matters: the data-structure provider and spooler repository are initialized before
		// the scheduler starts, so scheduled services find both ready.
		try {
			this.getFullDataStructureProvider().init();
			this.getSpoolerRepository().init();
			this.getServiceScheduler().start();
			// Set only after all three steps succeed; a partial failure leaves the earlier
			// components initialized while the flag stays false.
			initialized = true;
		} catch (Exception e) {
			throw new Error(this + " couldn't initialize", e);
		}

		final Log diagnostics = LogFactory.getLog("diagnostics");
		Utils.checkJavaVersion(diagnostics);
		diagnostics.info("RaldaNor Server STARTED (version: " + Version.VERSION + ")");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "RaldaNor[" + this.version + "]";
	}

	/**
	 * Each execution in getServiceExecutionNode holds a read lock, so many services run at once,
	 * while destroy's write lock waits until all of them have released.
	 */
	final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();	
	/* (non-Javadoc)
	 * @see com.raldanor.common.RaldaNor#destroy()
	 */
	@Override
	public void destroy() {
		// The flag is set before the shutdown steps, so an execution that takes the read lock
		// while destroy waits for the write lock is turned into a "closed" error service.
		if (!this.isDestroyed) {
			this.isDestroyed = true;
			getLog().info("Shutting down RaldaNor...");
			// The scheduler is stopped first so no new scheduled services start while destroy
			// waits; the spooler repository and data providers are shut down only after running
			// services and pending spooler removals have finished.
			getServiceScheduler().shutdown();
			awaitRunningServices();
			awaitRemoveSpoolerExecutor();
			getSpoolerRepository().shutdown();
			getFullDataStructureProvider().shutdown();
			this.licenseManager = null;
			getServiceDefinitionStore().clear();
			getAuthorizationManager().shutdown();

			LogFactory.getLog("diagnostics").info("RaldaNor is down.");
			super.destroy();
		}
	}
	
	FullDataStructureProvider getFullDataStructureProvider() {
		return Utils.locate(FullDataStructureProvider.class);
	}

	SpoolerRepository getSpoolerRepository() {
		return Utils.locate(SpoolerRepository.class);
	}
	
	ServiceScheduler getServiceScheduler() {
		return Utils.locate(ServiceScheduler.class);
	}
	
	/**
	 * After shutdown, queued removals still run, but later submissions are rejected;
	 * getServiceExecutionNode catches that rejection and removes the spooler on the calling thread
	 * instead.
	 */
	private void awaitRemoveSpoolerExecutor() {
		EXECUTOR.shutdown();
		try {
			// Waits at most 30 seconds; on timeout the remaining removals are left running and
			// destroy goes on to shut down the spooler repository.
			if (EXECUTOR.awaitTermination(30, TimeUnit.SECONDS)) {
				getLog().info("Executor for asynchronous spooler removals stopped.");
			} else {
				getLog().info("Executor for asynchronous spooler removals timed out.");
			}
		} catch (InterruptedException exc) {
			getLog().warn("Interrupted termination of Executor for asynchronous spooler removals");
		}
	}

	private void awaitRunningServices() {
		// getReadLockCount counts read holds across all threads, reentrant holds included, so the
		// logged number is the count of held read locks, not of distinct requests.
		int readHoldCount = getReentrantReadWriteLock().getReadLockCount();
		if (readHoldCount > 0) {
			getLog().info("Waiting for " + readHoldCount + " running services to complete...");
		} 
		// Blocks until every read hold is released; new readers from other threads also wait while
		// the write lock is held.
		getReentrantReadWriteLock().writeLock().lock();
		getLog().info("All service executions completed.");
		// Don't unlock for RaldaNor to be really destroyed
	}

	/**
	 * builds a Service instance for a given URI
	 */
	private Service getServiceFromRequest(String uri, HttpServletRequest request) {
		// Resolution order: a parse failure of the requested SDF wins, then an unknown URI, then
		// an ACL denial; only when all pass does the factory build the real service.
		final Service s;
		final String fileName = ServerUtils.getFileFromRequest(request);
		if (getLog().isDebugEnabled()) {
			getLog().debug("new service requested from " + fileName);
		}
		Service parseErrorService = getParseErrorService(fileName);
		if (parseErrorService != null) { // SDF parsing error
			s = parseErrorService;
		} else {
			final ServiceInfo fromUri = this.serviceDefinitionStore.getService(uri);
			if (fromUri != null) {
				if (checkServiceAccess(request, fromUri)) {
					if (getLog().isDebugEnabled()) {
						getLog().debug("service " + uri + " found");
					}

					s = this.serviceFactory.create(this.spoolerRepository, request, fromUri);
				} else {
					// The denial message quotes the service name only when it is set; for a name
					// "Report" and URI "a/b" it reads: You can not access the service "Report"
					// with URI a/b.
					getLog().warn(String.format("Service: %s cannot be accessed by user: %s", uri,  ServerUtils.getUserFrom(request, fromUri.getAgentId()).getUsername()) );
					String serviceName = fromUri.getName();
					s = createErrorService(String.format("You can not access the service %s with URI %s", serviceName == null ? "" : "\""+serviceName+"\" ",uri), "Access Denied");
				}
			} else {
				getLog().error("No service found for URI (" + uri + ")");
				s = createErrorService("No service found for URI (" + uri + ")");
			}
		}
		return s;
	}
	
	/**
	 * The user is resolved for the service's agent, and the ACL entries declared by the service
	 * are checked for the "execute" action.
	 */
	private boolean checkServiceAccess(HttpServletRequest request, ServiceInfo serviceInfo) {
		final ApplyACLInfo[] aclInfo = serviceInfo.applyACLInfo();
		final String username = ServerUtils.getUserFrom(request, serviceInfo.getAgentId()).getUsername();
		final boolean scopeAction = this.authorizationManager.check(aclInfo, username, "execute");
		if ( getLog().isDebugEnabled() ) { getLog().debug("asked ACL user ("+username+"), action (execute) on service (" + serviceInfo.getURI() + "); answer is: " + scopeAction); }
		return scopeAction;
	}

	/**
	 * Returns null on success, so callers treat a null result as "keep going"; an empty or missing
	 * filename is reported as a parse error without calling the store.
	 */
	private Service getParseErrorService(String fileName) {
		Service s=null;
		if ( Utils.isVoid(fileName) ) {
			s = createErrorService("Empty SDF filename", SERVICE_DEFINITION_FILE_PARSING_ERROR, "sdf-parse");
		} else {
			try {
				this.serviceDefinitionStore.parseSDF(fileName);
				s=null;
			} catch (final SdfParsingException spe) {
				getLog().error("error parsing SDF (" + fileName + ") ", spe);
				final Throwable cause = spe.getCause(); 
				final String error;
				// The cause's message is shown because it carries the actual parser error; without
				// a cause the user is told to check the logs.
				if ( cause != null ) {
					error = cause.getMessage();
				} else {
					error = "Unknown error: ask administrator to look at logs";
				}
				s = createErrorService(error, SERVICE_DEFINITION_FILE_PARSING_ERROR, "sdf-parse");
			}
		}
		return s;
	}

	/**
	 * Title shared by every SDF parsing error service, both for an empty filename and for a parser
	 * exception.
	 */
	private static final String SERVICE_DEFINITION_FILE_PARSING_ERROR = "Service Definition File parsing error";

	/**
	 * All error services here pass null for the last three constructor arguments; the shorter
	 * overloads also leave title and type null.
	 */
	private static ErrorService createErrorService(String errorMsg, String title, String type) {
		return new ErrorService(errorMsg, title, type, null, null, null);
	}

	private static ErrorService createErrorService(String errorMsg, String title) {
		return createErrorService(errorMsg, title, null);
	}

	private static ErrorService createErrorService(String errorMsg) {
		return createErrorService(errorMsg, null, null);
	}

	/**
	 * runs a service defined by a given URI
	 * 
	 * @param uri
	 *            URI of the service to run
	 * @param request
	 *            HttpServletRequest coming from browser
	 * 
	 * @return the service
	 */
	protected Service runServiceFromRequest(final String uri, HttpServletRequest request) {
		// Every exception is turned into an error service, so callers always get a Service back
		// and never an exception.
		try {
			final Service service;

			if (uri == null) {
				getLog().error("Incoming URI is null, return error service");
				service = createErrorService("Can not find Service for null URI.");
			} else {
				service = getServiceFromRequest(uri, request);
			}

			// Stores the spooler URI on the request before execution, so later request handling
			// can find the flow even if execution then fails.
			setSpooler2Request(service.getSpooler(), request);

			// The plugin path is passed as EF_PLUGIN_PATH in the ${EF_ROOT} form, so the service
			// environment does not carry the server's absolute root directory.
			String path = ContextUtils.getContext().getPluginPath();
			if (!Utils.isVoid(path)) {
				service.setEnv("EF_PLUGIN_PATH", replaceEfRoot(path));
			}

			return executeServiceOnAgent(service);

		} catch (Exception e) {
			getLog().error("problems executing service (" + uri + ")", e);
			return createErrorService(e.getMessage() + '\n' + "Please contact your RaldaNor Administrator");
		}
	}

	/**
	 * Store the spooler's URI to the request.
	 * 
	 * @param spooler
	 *            The spooler
	 * @param request
	 *            The HTTP request coming from the user's browser.
	 */
	private static void setSpooler2Request(Spooler spooler, HttpServletRequest request) {
		// Services without a spooler, such as the error services built here, leave the request
		// unchanged.
		if (spooler != null) {
			request.setAttribute("EF_SPOOLER_URI", spooler.getURI());
		}
	}

	/**
	 * Replaces a leading EF_ROOT directory in the path with the ${EF_ROOT} token.
	 */
	private static String replaceEfRoot(String path) {
		final String result;
		// The match is a plain string prefix test; with an EF root of /opt/ef, the path
		// /opt/ef/plugins becomes ${EF_ROOT}/plugins, and any other path is returned unchanged.
		if (path.startsWith(Utils.getEfRoot())) {
			result = "${EF_ROOT}" + path.substring(Utils.getEfRoot().length());
		} else {
			result = path;
		}
		return result;
	}

	private Service executeServiceOnAgent(Service s) throws ServiceExecuteException {
		// Error services are returned as they are, and a reusable service is returned without
		// running it again.
		if (!s.hasErrors()) {
			if (!s.isReusable()) {
				if (getLog().isDebugEnabled()) {
					getLog().debug("Service " + s.URI() + " successfully built");
				}
				// execute may return a different instance, so the returned service is what gets
				// checked, registered and passed back.
				s = this.serviceExecutor.execute(s);
				if (!s.hasErrors()) {
					// Only a run without errors is registered with the factory under its service
					// definition, which is what allows later requests to find it reusable.
					this.serviceFactory.add(this.serviceDefinitionStore.getService(s.URI()), s);
				}
			} else {
				// reuse - do nothing
				if (getLog().isDebugEnabled()) {
					getLog().debug(s.URI() + " has been reused.");
				}
			}
		}

		return s;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.raldanor.common.RaldaNor#process(java.lang.String,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, boolean)
	 */
	@Override
	@Traced
	public Node process(String uri, HttpServletRequest request, HttpServletResponse response, boolean mustExecute) {

		// The result root is built before processing so that processImpl and the steps below it
		// can add profile and metadata children to it.
		final Element result = createResultElement(request);

		Node out = this.processImpl(uri, request, response, mustExecute, result);
		// A null from processing still yields a well-formed answer: the null service's node is
		// placed under the result root.
		if (out == null) {
			out = this.nullService.toNode();
		}

		moveOutputToResult(result, out);

		return result;
	}

	/**
	 * implement the method execute(String, HttpServletRequest) 
	 */
	@Traced
	@Override	
	public Node execute(String uri, HttpServletRequest request) {
		// Same result-root handling as process, but executeImpl skips the authentication, logout
		// and license-token checks.
		final Element result = createResultElement(request);		
		Node out = this.executeImpl(uri, request, result);
		if (out == null) {
			out = this.nullService.toNode();
		}
		moveOutputToResult(result, out);
		return result;
	}
	
	private static void moveOutputToResult(Element result, Node out) {
		// adoptNode moves the output node out of its own document into the result's document;
		// appendChild then makes it the last child of ef:result.
		result.appendChild(result.getOwnerDocument().adoptNode(out));
	}

	private Element createResultElement(HttpServletRequest request) {
		final Document document = this.docParser.newDocument();

		final Element result = document.createElementNS(EF_NS, "ef:result");
		document.appendChild(result);
		// Copies the _uri request parameter; when the parameter is missing, getParameter returns
		// null.
		final String requestURI = request.getParameter("_uri");
		result.setAttribute("uri", requestURI);
		if (getLog().isDebugEnabled()) {
			getLog().debug("set ef:result URI (" + requestURI + ")");
		}

		// The full request URL with its query string, e.g. /ef/run plus a=1 gives /ef/run?a=1; an
		// empty query string adds no question mark.
		final StringBuffer sb = request.getRequestURL();
		if (!Utils.isVoid(request.getQueryString())) {
			sb.append("?").append(request.getQueryString());
		}
		result.setAttribute("req-url", sb.toString());
		return result;
	}

	private static boolean httpAuthenticationRequest(HttpServletRequest request) {
		// Both must hold: the EF_HTTP_AUTHENTICATION property parses as true and the container has
		// already set a remote user.
		final boolean httpAuth = Boolean.parseBoolean(Utils.getProperty("EF_HTTP_AUTHENTICATION"));
		return httpAuth && !Utils.isVoid(request.getRemoteUser());
	}

	private Node processImpl(String uri, HttpServletRequest request, HttpServletResponse response, boolean mustExecute,
			final Element result) {
		// With HTTP authentication and no URI, authenticate against the SDF URI
		// taken from the request.
		Node ret = null;
		// Only when no URI is given but the container authenticated the user does this extra check
		// run against the SDF URI from the request.
		final boolean doAuthentication = (uri == null) && httpAuthenticationRequest(request);
		if (doAuthentication) {
			final String sdfUriFromRequest = ServerUtils.getSdfUriFromRequest(request);
			ret = checkAuthentication(request, response, sdfUriFromRequest);
		}

		// Each step returns null to mean "continue"; the first non-null node is the answer. Order:
		// request and URI check, authentication, license token, then execution or a null node when
		// mustExecute is false.
		if (ret == null) {
			ret = checkRequestAndURI(uri, request, result);
			if (ret == null) {
				ret = checkAuthentication(request, response, uri);
				if (ret == null) {
					ret = addSessionToken(request);
					if (ret == null) {
						if (mustExecute) {
							ret = processExecute(uri, request, response, result);
						} else {
							ret = createNullNode(request, result);
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Unlike executeImpl, this path runs the license check on the produced node and does not load
	 * user preferences here; those are loaded at login in submitAuthenticationService.
	 */
	private Node processExecute(String uri, HttpServletRequest request, HttpServletResponse response, final Element result) {
		final User user = setupLoggingContext(uri, request);
		Node nodeResult = getServiceExecutionNode(uri, request, response, user, result);
		nodeResult = licensingPostProcess(request, nodeResult);
		return nodeResult;
	}

	/**
	 * No HTTP response is available on this path, so the post-processors receive an environment
	 * without a "response" entry.
	 */
	private Node executeImpl(String uri, HttpServletRequest request, final Element result) {
		final User user = setupLoggingContext(uri, request);
		fetchUserPreferences(user);
		return getServiceExecutionNode(uri, request, null, user, result);
	}
	
	/**
	 * The user is resolved for the agent part of the URI and recorded with the URI in the current
	 * logging context, so later log lines of this request carry both.
	 */
	private static User setupLoggingContext(String uri, HttpServletRequest request) {
		final User user = ServerUtils.getUserFrom(request, Utils.uriToAgent(uri));
		addToLoggingContext(uri, user);
		return user;
	}

	private Node licensingPostProcess(HttpServletRequest request, Node nodeResult) {
		try {
			// checkResult may replace the node; a LicenseException replaces the whole result with
			// a license error node instead of failing the request.
			nodeResult = licenseManager.checkResult(request, nodeResult);
		} catch (LicenseException le) {
			getLog().error(le.getClass().getName() + ": " + le.getMessage());
			getLog().debug("Exception details...", le);
			ErrorService es = createErrorService(le.getMessage(), "RaldaNor License Error", "license");
			nodeResult = es.toNode();
		}
		return nodeResult;
	}

	private Node getServiceExecutionNode(String uri, HttpServletRequest request, HttpServletResponse response, User user,
			final Element result) {
		// Taken before the destroyed check, so destroy's write lock either waits for this
		// execution or is already held, in which case this call waits.
		this.rwl.readLock().lock();

		try {
			Node nodeResult;
			final Service service;
			// A request marked with EF_CALLSERVICE_REQUEST still runs after destroy has begun;
			// every other request gets a "closed" error service.
			if ( this.isDestroyed && request.getAttribute("EF_CALLSERVICE_REQUEST")==null ) {
				getLog().warn("RaldaNor has been closed, refusing to execute service (" + uri + ") for user (" + user.getUsername() + ")");
				service = createErrorService("RaldaNor has been closed.");
			} else {
				service = runServiceFromRequest(uri, request);
			}

			try {
				// ACL and post-processors work on the whole document that owns the service node,
				// not just the node.
				nodeResult = service.toNode();
				applyACLToServiceNode(user, nodeResult);
				if (nodeResult != null) {
					postProcess(request, response, nodeResult.getOwnerDocument());
				}

				addProfileTags(request, user, service, result);
			} finally {
				// Spooler cleanup runs whether or not building the node failed, so spoolers of
				// aborted flows are still removed.
				try {
					// Removal runs on a pool thread, and ContextUtils.clear there resets that
					// worker thread's context once the removal is done.
					EXECUTOR.execute(() -> {
						try {
							removeServiceSpooler(service);
						} finally {
							ContextUtils.clear();
						}
					});
				} catch (RejectedExecutionException exc) {
					// After destroy has shut the executor down, submission is rejected and the
					// spooler is removed on the calling thread.
					removeServiceSpooler(service);
				}
			}
			return nodeResult;
		} catch (Exception e) {
			// Logged here and rethrown, so the read lock is still released by the finally block
			// below.
			getLog().error("Unexpected error during service execution.", e);
			throw e;
		} finally {
			this.rwl.readLock().unlock();
		}
	}
	
	private void removeServiceSpooler(Service service) {
		// The service's spooler is only used for its URI; the repository's current spooler for
		// that URI is looked up and deleted.
		Spooler spooler = service.getSpooler();
		if (spooler != null) {
			spooler = spoolerRepository.getSpooler(spooler.getURI());
			// Error spoolers are forced server-local before deletion; other spoolers are deleted
			// only when their ttl is exactly 0, meaning they were short-term.
			if (isErrorSpooler(service)) {
				spooler.forceServerLocal(true);
				
				try {
					if (this.spoolerRepository.delete(spooler) && getLog().isInfoEnabled()) {
						final User user = service.getUser();
						final String username = (user != null) ? user.getUsername() : "<UNKNOWN>";
						getLog().info("removed " + spooler + " due to aborted flow for service (" + service.URI() + ") executed by user (" + username + ")");
					}
				} catch (final ServiceExecuteException see) {
					if (getLog().isWarnEnabled()) {
						getLog().warn("couldn't remove service-aborted spooler", see);
					}
				}
			} else if (spooler != null && spooler.ttl() == 0L) {
				// service has actually created a spooler but it's a
				// short-term one: we need to destroy it.
				try {
					if (!this.spoolerRepository.delete(spooler)) {
						getLog().warn("could not destroy short-term spooler (" + spooler + ")");
					} else if (getLog().isDebugEnabled()) {
						getLog().debug("destroyed short-term spooler (" + spooler + ")");
					}
				} catch (final ServiceExecuteException see) {
					if (getLog().isWarnEnabled()) {
						getLog().warn("couldn't remove short-term spooler (" + spooler.getURI() + ")", see);
					}
				}
			}
		}
	}
	
	private boolean isErrorSpooler(Service service) {
		// True only for a failed service that owns its spooler and has not handed ownership on;
		// for example hasErrors true, OWNS_SPOOLER "true" and OWNERSHIP_CHANGED absent gives true.
		return service.hasErrors() && !checkAttribute(service, "OWNERSHIP_CHANGED") && checkAttribute(service, "OWNS_SPOOLER");
	}

	private boolean checkAttribute(Service service, String key) {
		// The attribute must be a String; a missing attribute gives null, which parseBoolean reads
		// as false.
		final String value = (String) service.getAttribute(key);
		if (getLog().isDebugEnabled()) {
			getLog().debug("found value (" + value + ") for key (" + key + ") in service (" + service.URI() + ")");
		}
		return Boolean.parseBoolean(value);
	}

	private void addProfileTags(HttpServletRequest request, User user, Service service, Element result) {
		// The profile and the web-service metadata are added as siblings of the service output
		// under ef:result.
		if ( shouldAddProfile(request) ) {
			addUserProfile(user, result);
		}

		if ( shouldAddWsMetadata(request) ) {
			Spooler spooler = service.getSpooler();
			if (spooler != null) {
				// Uses the repository's current copy of the spooler, so the lifetime and creation
				// time written are the stored ones.
				addWSMetadata(this.spoolerRepository.getSpooler(spooler.getURI()), result);
			}
		}
	}

	private static boolean shouldAddWsMetadata(HttpServletRequest request) {
		// The metadata is added unless the request attribute is set to Boolean.FALSE; an attribute
		// of any other type fails the cast.
		return request.getAttribute("add.metadata") == null || (Boolean) request.getAttribute("add.metadata");
	}

	/**
	 * Same rule as for metadata: absent means add, otherwise the attribute must be a Boolean.
	 */
	private static boolean shouldAddProfile(HttpServletRequest request) {
		return request.getAttribute("add.profile") == null || (Boolean) request.getAttribute("add.profile");
	}

	private void applyACL(User user, Document doc) {
		// The ACL is applied to the whole document for the user name and the current plugin path.
		this.authorizationManager.applyACL(doc, user.getUsername(), ContextUtils.getContext().getPluginPath());
	}

	private void applyACLToServiceNode(User user, Node nodeResult) {
		if (nodeResult != null) {
			applyACL(user, nodeResult.getOwnerDocument());
		}
	}

	private static void addToLoggingContext(String uri, User user) {
		// Both keys go into the current logging context, so log lines written during this request
		// include the user and URI.
		LoggingContext.getCurrentLoggingContext().add("EF_USER", user.getUsername());
		LoggingContext.getCurrentLoggingContext().add("uri", uri);
	}

	private Node checkAuthentication(HttpServletRequest request, HttpServletResponse response, String uri) {
		Node node = null;
		// The SDF is parsed before authenticating, so a broken SDF answers with a parse error
		// instead of a login exchange.
		final Service s = getParseErrorService(ServerUtils.getFileFromRequest(request));
		if (s != null) {
			node = s.toNode();
		}
		if (node == null) {
			node = submitAuthenticationService(request, response, uri);
		}
		
		return node;
	}

	/**
	 * Check if the user is authenticated; if the user is NOT authenticated,
	 * gets a Node which must be sent back to the client.
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @param uri
	 *            the authentication service (URI)
	 * @return an XML node to return to the client or null if the user is
	 *         authenticated.
	 */
	private Node submitAuthenticationService(HttpServletRequest request, HttpServletResponse response, String uri) {
		Node node = null;

		// A null authority means neither the service nor its agent is defined; an agent without an
		// authority gives "", which still goes on to authentication.
		final String authority = getAuthorityForUri(uri);
		if ( authority==null ) {
			return createErrorService("Invalid service URI ", "No SDF found for URI " + uri, "sdf-parse").toNode();
		}

		if ( getLog().isDebugEnabled() ) { getLog().debug("authority ("+authority+") for uri ("+uri+")"); }
		// An already authenticated request only binds its user to the context, without reloading
		// preferences, and returns null so processing continues.
		if (!this.authenticationManager.isAuthenticated(request, authority)) {
			final AuthorizationService as = this.authenticationManager.authenticate(uri, request, response, authority);
			// A successful login binds the user, loads preferences, runs the post-login service
			// and merges its output into the authentication document.
			if (as.isAuthorized()) {
				bindUserToCurrentContext(ServerUtils.getUserFrom(request), true);

				// after login service
				Service afterLoginService = null;
				if (as.getUser() != null) {
					afterLoginService = new LoginService(as.getUser());

					// set pluginpath to Service
					String path = ContextUtils.getContext().getPluginPath();
					if (!Utils.isVoid(path)) {
						afterLoginService.setEnv("EF_PLUGIN_PATH", replaceEfRoot(path));
					}
					try {
						// A failing post-login service is only logged; the login still succeeds,
						// and the service as built before execution is kept.
						afterLoginService = this.serviceExecutor.execute(afterLoginService);
						getLog().debug("successfully executed post login services");
					} catch (ServiceExecuteException see) {
						getLog().warn("error executing post login services", see);
					}
				}
				
				Document doc = as.getDocument();
				if (doc != null) {

					if (afterLoginService != null) {
						Node node2 = afterLoginService.toNode();
						if (node2 != null) {
							// importNode copies the post-login output into the authentication
							// document, since the two nodes belong to different documents.
							doc.getDocumentElement().appendChild(doc.importNode(node2, true));
						}
					}
					applyACL(as.getUser(), doc);
					postProcess(request, response, doc);
				}
				// After a successful login, the authentication node is returned only if a logout
				// happened in the meantime; otherwise null lets the requested service run.
				final String logoutHappened = String.valueOf(request.getAttribute("LOGOUT_ALREADY_PERFORMED"));
				if (Boolean.parseBoolean(logoutHappened)) {
					node = as.toNode();
				}
			} else {
				// A failed login returns the authentication service's node to the client; the user
				// name is only used for the log line.
				String user = as.getProperty("EF_USER");
				if (Utils.isVoid(user)) {
					user = "<UNDEFINED>";
				}
				if (getLog().isInfoEnabled()) {
					getLog().info("USER(" + user + ") not authenticated");
				}
				node = as.toNode();
			}
		} else {
			bindUserToCurrentContext(ServerUtils.getUserFrom(request), false);
		}

		return node;
	}
	
	private void bindUserToCurrentContext(User user, boolean fetchPrefs) {
		// A null user leaves the context unchanged and skips the preference load.
		if (user != null) {
			ContextUtils.getContext().setUser(user);
			if (fetchPrefs) {
				fetchUserPreferences(user);
			}
		}
	}
	
	/**
	 * Marker preference key; when stored as "true", the old preferences are not imported again for
	 * that user.
	 */
	private static final String EF_OLD_PREFERENCES_IMPORTED = "EF_OLD_PREFERENCES_IMPORTED";
	
	private Lock getOldPreferencesLock(String username) {
		// The lock comes from the distributed provider and is named "old-preferences." plus the
		// user name, e.g. old-preferences.alice, so two logins of the same user do not import
		// concurrently.
		return Utils.locate(DistributedDataStructureProvider.class).getLock("old-preferences."+username);
	}

	private void fetchUserPreferences(User user) {
		// Imports any old preferences before reading, so a user's first login already sees the
		// imported values.
		checkOldUserPreferences(user);
		final Map<String, String> preferences = this.prefManager.getPreferences(user).getAll();
		// Values are copied into the User's session settings; null values are skipped.
		for (String key : preferences.keySet()) {
			String value = preferences.get(key);
			if (value != null) {
				user.addSessionSetting(key, value);
				getLog().debug("Added persistent session variable (" + key + "), value (" + value + ") to the User instance");
			}
		}
		
	}

	/**
	 * Imports long-term preferences from the old Java Preferences
	 * component, if not already imported for the user.
	 * 
	 * @param user
	 *            RaldaNor user
	 */
	private void checkOldUserPreferences(User user) {
		// The check and the import run under one lock, so only the first holder finds the marker
		// missing and imports.
		Lock userLock = getOldPreferencesLock(user.getUsername());
		userLock.lock();
		try {
			if (hasToImportOldPreferences() && hasToImportOldPreferences(user)) {
				fetchOldPreferences(user);
			}
		} finally {
			userLock.unlock();
		}
	}

	private boolean hasToImportOldPreferences() {
		// Old preferences are looked at only when the java.util.prefs.userRoot system property is
		// set to a non-empty value.
		return !Utils.isVoid(System.getProperty("java.util.prefs.userRoot"));
	}
	
	private boolean hasToImportOldPreferences(User user) {
		try {
			if (Boolean.parseBoolean(this.prefManager.getPreferences(user).get(EF_OLD_PREFERENCES_IMPORTED))) {
				return false;
			}
			final Preferences prefs = Preferences.userRoot().node(user.getUsername());
			// Imports only when the user's node in the old store exists and holds at least one
			// key; a store error is logged and counts as "nothing to import".
			return prefs.nodeExists("") && prefs.keys().length > 0;
		} catch (BackingStoreException exc) {
			getLog().error("Couldn't check old preferences for user (" + user.getUsername() + ")");
			return false;
		}
	}

	private void fetchOldPreferences(User user) {
		final Preferences preferences = Preferences.userRoot().node(user.getUsername());
		final Map<String, String> prefsToAdd = new HashMap<>();
		getLog().info("Loading old preferences for user (" + user.getUsername() + ")");
		try {
			for (String key : preferences.keys()) {
				String value = preferences.get(key, null);
				if (value != null) {
					// Old values were stored XML-escaped. For example, "a&amp;b" is stored as
					// "a&b".
					prefsToAdd.put(key, StringEscapeUtils.unescapeXml(value));
					getLog().debug("Added " + key + "=" + value + " to user persistent values");
				}
			}
			// The marker is written in the same update as the imported values; if reading fails,
			// nothing is written and a later login tries again.
			prefsToAdd.put(EF_OLD_PREFERENCES_IMPORTED, "true");
			this.prefManager.getPreferences(user).update(prefsToAdd);
		}
		catch (BackingStoreException bse) {
			getLog().error("Couldn't load old preferences for user (" + user.getUsername() + ")", bse);
		}
	}

	@Traced
	private Node addSessionToken(HttpServletRequest request) {
		try {
			// A successful token fetch returns null so processImpl goes on to execution; a license
			// failure becomes an error node sent back instead.
			this.licenseManager.getToken(request);			
			return null;
		} catch (LicenseException le) {
			getLog().error(le.getClass().getName() + ": " + le.getMessage());
			getLog().debug("Exception details...", le);
			final ErrorService es = createErrorService(le.getMessage(), "RaldaNor License Error", "license");
			return es.toNode();
		}
	}

	/**
	 * Checks the request & URI, if they're invalid, generates a Node which
	 * must be sent back to the client.
	 * 
	 * @param uri
	 *            URI that identify the RaldaNor Service
	 * @param request
	 *            HTTP request
	 * @return an XML node to return to the client or null if everything is OK!
	 */
	private Node checkRequestAndURI(String uri, HttpServletRequest request, final Element result) {
		// String.valueOf turns a missing attribute into "null", which parseBoolean reads as false,
		// so only a true value stops execution.
		final String logoutHappened = String.valueOf(request.getAttribute("LOGOUT_ALREADY_PERFORMED"));
		if (Boolean.parseBoolean(logoutHappened)) {
			getLog().warn("Cannot execute service (" + uri + ") since logout has already been performed.");
			return this.nullService.toNode();
		}
		if (Utils.isVoid(uri)) {
			// An empty URI is not an error: the answer is a null node, with the profile added
			// under the result root when requested.
			return createNullNode(request, result);
		}
		return null;
	}

	private Node createNullNode(HttpServletRequest request, final Element result) {
		// The profile goes into the result element, not into the returned node; process then
		// appends the node after the profile.
		final Node node = this.nullService.toNode();
		if ( shouldAddProfile(request) ) {
			addUserProfile(ServerUtils.getUserFrom(request), result);
		}
		return node;
	}

	/**
	 * Apply the Post-Processors to the XML Document.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param response
	 *            the HTTP response
	 * @param document
	 *            the XML document
	 */
	private void postProcess(HttpServletRequest request, HttpServletResponse response, final Document document) {
		// With no post-processor located, the document is left as it is.
		if (this.postProcessor != null) {
			// Post-processors receive the request, the response when there is one, the spooler
			// repository and the authentication manager under fixed keys.
			final Map<String, Object> environment = new HashMap<>();
			environment.put("request", request);

			if (response != null) {
				environment.put("response", response);
			}

			environment.put("repository", this.spoolerRepository);
			environment.put("authentication.manager", this.authenticationManager);

			this.postProcessor.process(document, environment);

		}
	}

	/**
	 * adds user information to the WebServiceResult
	 * 
	 * @param user
	 * @param result
	 */
	private void addUserProfile(User user, Element result) {

		// Builds ef:profile with ef:user, ef:login-name and ef:session-list under the result
		// element.
		final Document document = result.getOwnerDocument();

		// creating <ef:profile> section
		final Element profile = document.createElementNS(EF_NS, "ef:profile");
		result.appendChild(profile);

		// <ef:profile><ef:user>
		Element elem = document.createElementNS(EF_NS, "ef:user");
		elem.appendChild(document.createTextNode(user.getUsername()));
		profile.appendChild(elem);

		// <ef:profile><ef:login-name>
		elem = document.createElementNS(EF_NS, "ef:login-name");
		elem.appendChild(document.createTextNode(user.getLoginName()));
		profile.appendChild(elem);

		// creating <ef:session-list> section
		final Element list = document.createElementNS(EF_NS, "ef:session-list");
		profile.appendChild(list);

		// adding <ef:session-list><ef:session>
		final Map<String, SessionValue> map = user.getSessionSettings();

		if (getLog().isDebugEnabled()) {
			getLog().debug("session setting size (" + map.size() + ")");
		}

		// Entries whose value prints as an empty string are left out of the session list.
		for ( Map.Entry<String, SessionValue> entry : map.entrySet() ) {
			SessionValue value = entry.getValue();
			String text = value.toString();
			if (!Utils.isVoid(text)) {
				addObjectToSessionList(document, list, entry.getKey(), value);
			}
		}

	}

	/**
	 * adds to session object list
	 * 
	 * @param document
	 * @param list
	 * @param key
	 * @param value
	 */
	private static void addObjectToSessionList(Document document, Element list, String key, SessionValue value) {

		final Element session = document.createElementNS(EF_NS, "ef:session");
		// The value writes its own content into the element, and the session key is stored in the
		// id attribute.
		value.appendTo(session);
		session.setAttribute("id", key);
		list.appendChild(session);
	}

	private static void addWSMetadata(Spooler spooler, Element result) {
		final Document document = result.getOwnerDocument();

		// create <ef:metadata-ws> section
		final Element metadata = document.createElementNS(EF_NS, "ef:metadata-ws");
		// ef:metadata-ws is always appended, even empty; ef:flow is added only when a spooler is
		// present.
		result.appendChild(metadata);

		if (spooler != null) {
			final Element elem = document.createElementNS(EF_NS, "ef:flow");

			final String name = spooler.getName();
			elem.setAttribute("id", spooler.getURI());
			elem.setAttribute("name", name);
			// Creation time and lifetime are written as decimal long values.
			elem.setAttribute("creation-time-long", String.valueOf(spooler.creationTime()));
			elem.setAttribute("life-time-long", String.valueOf(spooler.lifeTime()));

			metadata.appendChild(elem);
		}

	}

	private String getAuthorityForUri(String uri) {
		String authority = null;

		ServiceInfo si = this.serviceDefinitionStore.getService(uri);
		// A service-level authority wins over the agent's, and either one is passed through
		// Utils.expand before use.
		if ((si != null) && !Utils.isVoid(si.getAuthority())) {
			authority = Utils.expand(si.getAuthority());
		} else {
			AgentInfo ai = this.serviceDefinitionStore.getAgentInfo(Utils.uriToAgent(uri));
			if (ai != null) {
				
				if (Utils.isVoid(ai.getAuthority())) {
					authority = "";
				} else {
					authority = Utils.expand(ai.getAuthority());
				}
			}
		}

		return authority;
	}

}
