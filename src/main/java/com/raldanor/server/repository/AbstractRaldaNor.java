/*
 * Answers service requests by building a fresh ef:result XML element and attaching a node to it.
 * The node comes from a null service, an error service, a login response or an executed service.
 * process runs an ordered chain of checks and stops at the first one that produces a node: logout
 * flag or empty URI, session license, authentication at the URI's authority, then the license
 * token. If none produces a node, it executes the service. execute skips those checks and only
 * loads user preferences before running. Each traced method packs its arguments into a closure
 * whose run calls a static body method, and passes that closure to Timing with its @Traced
 * annotation. Running executions hold the read side of rwl and destroy takes the write side;
 * spoolers of finished services are removed on a shared ten-thread pool.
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
import com.raldanor.timing.Timing;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractRaldaNor extends RaldaNor
{

    /**
     * Shared by all instances of the class and used only for spooler removal after each execution.
     * Once awaitRemoveSpoolerExecutor has shut it down, its default policy rejects new tasks with
     * RejectedExecutionException. serviceExecutionBody catches that and runs the removal on the
     * calling thread instead.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(10);

    /**
     * Namespace of every ef: element this class creates in result documents.
     */
    private static final String EFNS = Utils.EF_NS;

    /**
     * Key written to the user's preference store in the same update as the imported legacy values;
     * once it reads "true", the java.util.prefs import is skipped for that user.
     */
    private static final String EF_OLD_PREFERENCES_IMPORTED = "EF_OLD_PREFERENCES_IMPORTED";

    /**
     * Read from getVersion in the constructor and used only by toString.
     */
    private String version;

    /**
     * Checks and hands out session tokens and post-processes results; located in the constructor
     * and set to null by destroy.
     */
    private LicenseManager licenseManager;

    /**
     * Set once by destroy; from then on serviceExecutionBody refuses requests that do not carry
     * the EF_CALLSERVICE_REQUEST attribute.
     */
    private boolean isDestroyed;

    /**
     * These collaborators are resolved once with Utils.locate in the constructor, before any
     * request is handled.
     */
    private final ServiceDefinitionStore serviceDefinitionStore;

    private final AuthorizationManager authorizationManager;

    private final ServiceExecutor serviceExecutor;

    private final DocParser docParser;

    private final SpoolerRepository spoolerRepository;

    private final AuthenticationManager authenticationManager;

    private final ServiceFactory serviceFactory;

    private final RaldaNorPostProcessor postProcessor;

    private final UserPreferencesManager prefManager;

    /**
     * Built in the constructor. Its node is answered for a void URI, for a request after logout,
     * for a false mustExecute and wherever the processing chain produces no node.
     */
    private Service nullService;
    /**
     * Guards initComponents. It becomes true only after the provider, spooler repository and
     * scheduler have all started, so a failed start leaves it false.
     */
    private boolean initialized = false;

    /* running services hold the read lock, destroy() takes the write lock */
    final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    /**
     * Collaborator lookups outside the try propagate their own exceptions. getVersion and getLog
     * are virtual calls made before any subclass constructor body has run, so overrides must not
     * depend on subclass fields.
     */
    public AbstractRaldaNor()
    {
        super();

        serviceDefinitionStore = Utils.locate(ServiceDefinitionStore.class);
        authorizationManager = Utils.locate(AuthorizationManager.class);
        serviceExecutor = Utils.locate(ServiceExecutor.class);
        docParser = Utils.locate(DocParser.class);
        spoolerRepository = Utils.locate(SpoolerRepository.class);
        authenticationManager = Utils.locate(AuthenticationManager.class);
        serviceFactory = Utils.locate(ServiceFactory.class);
        postProcessor = Utils.locate(RaldaNorPostProcessor.class);
        prefManager = Utils.locate(UserPreferencesManager.class);

        // Any exception here becomes an Error whose message uses toString; if getVersion itself
        // fails, version is still null and the message reads "RaldaNor[null] couldn't be created".
        try
        {
            version = getVersion();

            /* take a new session for the logs */
            getLog().newSession();

            licenseManager = Utils.locate(LicenseManager.class);

            /* build a null service */
            nullService = new NullService(spoolerRepository);

        }
        catch (final Exception e)
        {
            throw new Error(this + " couldn't be created", e);
        }

    }

    /**
     * Synchronized together with the initialized flag, so repeated or concurrent calls start the
     * provider, the spooler repository and the scheduler once, in that order. If any start throws,
     * an Error is raised and the flag stays false. A later call then tries all three again,
     * including those that had already started.
     */
    @Override
    public synchronized void initComponents()
    {

        if (initialized)
            return;
        try
        {
            Utils.locate(FullDataStructureProvider.class).init();
            spoolerRepository.init();
            Utils.locate(ServiceScheduler.class).start();

            initialized = true;
        }
        catch (final Exception e)
        {
            throw new Error(this + " couldn't initialize", e);
        }

        // Reached only by the call that performed the start, because later calls return at the
        // flag check and failed starts throw.
        Utils.checkJavaVersion(LogFactory.getLog("diagnostics"));

        LogFactory.getLog("diagnostics").info("RaldaNor Server STARTED (version: " + Version.VERSION + ")");

    }

    /**
     * Used in the Error messages of the constructor and initComponents.
     */
    @Override
    public String toString()
    {
        return new StringBuilder().append("RaldaNor[").append(version).append("]").toString();
    }

    /**
     * Runs once per instance, since the flag is checked and set first. The scheduler is stopped
     * first so no new runs are triggered, then running services and pending spooler removals are
     * awaited. Only then are the spooler repository and the provider shut down. The removals call
     * spoolerRepository, so the repository must still be up while the removal pool drains.
     */
    @Override
    public void destroy()
    {

        if (!isDestroyed)
        {

            // Set before the waits, so an execution that reaches serviceExecutionBody during
            // shutdown gets the closed error service instead of running.
            isDestroyed = true;

            getLog().info("Shutting down RaldaNor...");

            /* shutdown the scheduler */
            Utils.locate(ServiceScheduler.class).shutdown();

            /* wait ending of all services */
            awaitRunningServices();

            /* wait ending of services running in removal spooler executor */
            awaitRemoveSpoolerExecutor();

            /* shutdown the spooler repository */
            Utils.locate(SpoolerRepository.class).shutdown();

            /* destroy the provider */
            Utils.locate(FullDataStructureProvider.class).shutdown();

            /* release the license manager */
            licenseManager = null;

            /* unmount all service definition */
            serviceDefinitionStore.clear();

            /* clear the auth manager */
            authorizationManager.shutdown();

            LogFactory.getLog("diagnostics").info("RaldaNor is down.");

            // The parent's destroy runs last, after every local resource has been released.
            super.destroy();

        }

    }

    /**
     * Queued removals still run after shutdown, but new ones are refused. Those refused removals
     * then run on the calling thread in serviceExecutionBody.
     */
    private void awaitRemoveSpoolerExecutor()
    {
        // shutting down the executor to stop accepting runnables
        EXECUTOR.shutdown();

        try
        {
            // wait for all the task to be executed for at most 30 seconds
            EXECUTOR.awaitTermination(30, TimeUnit.SECONDS);
        }
        catch (final InterruptedException e)
        {
            // An interrupt only ends the wait early; shutdown carries on with the spooler
            // repository next.
            getLog().warn("Interrupted termination of Executor for asynchronous spooler removals");
        }

        // Logged after the wait whether it ended by completion, by the 30-second limit or by an
        // interrupt.
        getLog().info("Executor for asynchronous spooler removals stopped.");
    }

    /**
     * getReadLockCount counts read holds across all threads, which equals the number of service
     * executions currently inside serviceExecutionBody. Example: with 3 running, it logs "Waiting
     * for 3 running services to complete...".
     */
    private void awaitRunningServices()
    {

        final int readHoldCount = rwl.getReadLockCount();
        if (readHoldCount > 0)
            getLog().info(new StringBuilder().append("Waiting for ").append(readHoldCount)
            .append(" running services to complete...").toString());

        // Blocks until every execution has released its read lock in serviceExecutionBody's
        // finally block.
        rwl.writeLock().lock();

        getLog().info("All service executions completed.");

    }

    /**
     * Resolves a request to a Service in one of four ways. A void or unparsable definition file
     * gives a parse-error service, and an unknown URI gives a not-found error. A failed ACL check
     * gives an access error, and otherwise the factory builds a new service. The definition file
     * named by the request is parsed before the URI is looked up in the store.
     */
    private Service getServiceFromRequest(final String uri, final HttpServletRequest request)
    {

        final String fileName = ServerUtils.getFileFromRequest(request);
        if (getLog().isDebugEnabled())
            getLog().debug(new StringBuilder().append("new service requested from ").append(fileName).toString());

        // Null here means the file parsed; any non-null service ends the method without a URI
        // lookup.
        Service service = getParseErrorService(fileName);
        if (service == null)
        {
            final ServiceInfo serviceInfo = serviceDefinitionStore.getService(uri);

            if (serviceInfo != null)
            {
                if (checkServiceAccess(request, serviceInfo))
                {
                    if (getLog().isDebugEnabled())
                        getLog().debug(new StringBuilder().append("service ").append(uri).append(" found").toString());
                    service = serviceFactory.create(spoolerRepository, request, serviceInfo);
                }
                else
                {
                    getLog().warn(
                            new StringBuilder()
                            .append("Service (")
                            .append(uri)
                            .append(") cannot be accessed by user (")
                            .append(ServerUtils.getUserFrom(request, serviceInfo.getAgentId()).getUsername())
                            .append(")").toString());
                    // Example: name "Report" and URI "a/b" give "You can not access the service
                    // "Report" with URI (a/b)". A null name gives "You can not access the service
                    // with URI (a/b)"; the trailing space inside the quoted part keeps the words
                    // apart.
                    final String serviceName = serviceInfo.getName();
                    service = createErrorService(String.format(
                            "You can not access the service %swith URI (%s)",
                            serviceName == null ? "" : new StringBuilder().append("\"").append(serviceName).append(
                            "\" ").toString(), uri));
                }
            }
            else
            {
                getLog()
                .error(new StringBuilder().append("No service found for URI (").append(uri).append(")").toString());
                service = createErrorService(new StringBuilder().append("No service found for URI (").append(uri)
                        .append(")").toString());
            }
        }

        return service;

    }

    /**
     * Resolves the user for the service's agent and asks the authorization manager whether that
     * user may perform the "execute" action under the service's ACL entries. The answer is
     * returned unchanged and only logged at debug level.
     */
    private boolean checkServiceAccess(final HttpServletRequest request, final ServiceInfo serviceInfo)
    {
        boolean accessGranted;
        final ApplyACLInfo[] infos = serviceInfo.applyACLInfo();
        final String username = ServerUtils.getUserFrom(request, serviceInfo.getAgentId()).getUsername();
        accessGranted = authorizationManager.check(infos, username, "execute");
        if (getLog().isDebugEnabled())
            getLog()
            .debug(
                    new StringBuilder().append("asked ACL user (").append(username).append("), action (")
                    .append("execute").append(") on service (").append(serviceInfo.getURI())
                    .append("); answer is: ").append(accessGranted).toString());
        return accessGranted;

    }

    /*
     * this method provides an ErrorService in case of Service Definition File parsing trouble
     */
    private Service getParseErrorService(final String fileName)
    {
        // A void file name yields an error service of type "sdf-parse", so callers treat it like a
        // parse failure and never look up the URI.
        if (Utils.isVoid(fileName))
            return createErrorService("Empty SDF filename", "Service Definition File parsing error",
                    "sdf-parse");
        else
            try
            {
                serviceDefinitionStore.parseSDF(fileName);
                return null;
            }
            catch (final SdfParsingException spe)
            {
                getLog().error(new StringBuilder().append("error parsing SDF (").append(fileName).append(") ").toString(),
                        spe);
                // The cause's message is what the user sees; without a cause, a fixed hint points
                // to the logs, which hold the full exception from the error line above.
                final Throwable cause = spe.getCause();
                String error;
                if (cause != null)
                    error = cause.getMessage();
                else
                    error = "Unknown error: ask administrator to look at logs";
                return createErrorService(error, "Service Definition File parsing error", "sdf-parse");
            }
    }

    /**
     * Every error service in this class is built with the last three constructor arguments null;
     * the one-argument form also leaves title and type null.
     */
    private static ErrorService createErrorService(final String errorMsg, final String title, final String type)
    {
        return new ErrorService(errorMsg, title, type, null, null, null);
    }

    private static ErrorService createErrorService(final String errorMsg)
    {
        return createErrorService(errorMsg, null, null);
    }

    /**
     * Any Exception while resolving, preparing or executing turns into an error service asking the
     * user to contact the administrator. The returned service is what serviceExecutionBody renders
     * and later hands to spooler removal.
     */
    protected Service runServiceFromRequest(String uri, HttpServletRequest request)
    {

        Service service = null;
        try
        {
            // A null URI skips the lookup, but the error service still goes through the spooler,
            // plugin-path and execution steps below.
            if (uri == null)
            {

                getLog().error("Incoming URI is null, return error service");
                service = createErrorService("Can not find Service for null URI.");

            }
            else
            {

                service = getServiceFromRequest(uri, request);

            }
            /* store the spooler URI in the request */
            setSpooler2Request(service.getSpooler(), request);
            /* set plugin path in context env */
            final String path = ContextUtils.getContext().getPluginPath();
            // The plugin path is put into the service environment with the EF_ROOT prefix replaced
            // by a placeholder, as done by replaceEfRoot.
            if (!Utils.isVoid(path))
                service.setEnv("EF_PLUGIN_PATH", replaceEfRoot(path));
            // The result of execution is returned rather than the built service, because the
            // executor may hand back a different instance.
            return executeServiceOnAgent(service);
        }
        catch (final Exception e)
        {

            getLog().error(new StringBuilder().append("problems executing service (").append(uri).append(")").toString(),
                    e);

            // Example: exception message "boom" becomes "boom\nPlease contact your RaldaNor
            // Administrator"; a null message gives "null\n…".
            service = createErrorService(new StringBuilder().append(e.getMessage()).append("\n").append(
            "Please contact your RaldaNor Administrator").toString());
        }
        return service;

    }

    /**
     * Services without a spooler leave the EF_SPOOLER_URI request attribute untouched.
     */
    private static void setSpooler2Request(final Spooler spooler, final HttpServletRequest request)
    {
        if (spooler != null)
            request.setAttribute("EF_SPOOLER_URI", spooler.getURI());
    }

    /**
     * Example: with root "/srv/ef", the path "/srv/ef/plugins" becomes "${EF_ROOT}/plugins", while
     * a path outside the root is returned as is.
     */
    private static String replaceEfRoot(final String path)
    {
        String result;
        if (path.startsWith(Utils.getEfRoot()))
            result = new StringBuilder().append("${EF_ROOT}").append(path.substring(Utils.getEfRoot().length())).toString();
        else
            result = path;
        return result;
    }

    /**
     * A service that already has errors, or one marked reusable, is returned without execution.
     * After a run that ends without errors, the resulting service is added to the factory together
     * with its definition, looked up again by the service's URI.
     */
    private Service executeServiceOnAgent(Service s) throws ServiceExecuteException
    {
        if (!s.hasErrors())
        {
            if (!s.isReuseable())
            {
                if (getLog().isDebugEnabled())
                    getLog().debug(
                            new StringBuilder().append("Service ").append(s.URI()).append(" successfully built").toString());
                // The executor's return value replaces s, so the error check and the registration
                // below see the executed instance.
                s = serviceExecutor.execute(s);
                if (!s.hasErrors())
                {
                    serviceFactory.add(serviceDefinitionStore.getService(s.URI()), s);
                }
            }
            else if (getLog().isDebugEnabled())
                getLog().debug(new StringBuilder().append(s.URI()).append(" has been reused.").toString());
        }
        return s;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Process
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    @Traced(tag = "{$name}.process")
    public Node process(String uri, HttpServletRequest request, HttpServletResponse response,
            boolean mustExecute)
    {
        // Builds a join point and a closure holding this instance and the arguments, and hands
        // both to Timing with the method's @Traced annotation. The closure's run calls
        // processBody, where the real work is done.
        try
        {
            final JoinPoint tjp = Factory.makeJP(ajc$tjp_0, this, this, new Object[] { uri, request, response,
                    Conversions.booleanObject(mustExecute) });
            final Timing timing = Timing.aspectOf();
            final ProceedingJoinPoint pjp = new ProcessClosure(new Object[] { this, uri, request, response,
                    Conversions.booleanObject(mustExecute), tjp }).linkClosureAndJoinPoint(69648);
            // The annotation is found by reflection on the first call and cached in a static
            // field; concurrent first calls at worst repeat the same lookup.
            Traced traced = processTraced;
            if (traced == null)
            {
                traced = AbstractRaldaNor.class.getDeclaredMethod("process", String.class,
                        HttpServletRequest.class, HttpServletResponse.class, boolean.class).getAnnotation(Traced.class);
                processTraced = traced;
            }
            return (Node) timing.addTimingStatistics(pjp, traced);
        }
        catch (final Throwable t)
        {
            // Every Throwable, checked or not, including a reflection failure, leaves through
            // rethrow unchanged, so callers see the original exception type even though the method
            // declares none.
            throw AbstractRaldaNor.<RuntimeException> rethrow(t);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Execute
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    @Traced(tag = "{$name}.execute")
    public Node execute(String uri, HttpServletRequest request)
    {
        // Same wrapping as process, with the closure calling executeBody. This entry point skips
        // the logout, license and authentication checks that process runs.
        try
        {
            final JoinPoint tjp = Factory.makeJP(ajc$tjp_1, this, this, uri, request);
            final Timing timing = Timing.aspectOf();
            final ProceedingJoinPoint pjp = new ExecuteClosure(new Object[] { this, uri, request, tjp })
                    .linkClosureAndJoinPoint(69648);
            // Cached in its own static field, separate from the process annotation.
            Traced traced = executeTraced;
            if (traced == null)
            {
                traced = AbstractRaldaNor.class.getDeclaredMethod("execute", String.class,
                        HttpServletRequest.class).getAnnotation(Traced.class);
                executeTraced = traced;
            }
            return (Node) timing.addTimingStatistics(pjp, traced);
        }
        catch (final Throwable t)
        {
            throw AbstractRaldaNor.<RuntimeException> rethrow(t);
        }
    }

    /**
     * Wrapped like process but with no target object, since the method is static. The closure's
     * run calls moveOutputBody, and the null it returns is dropped.
     */
    @Traced
    private static void moveOutputToResult(Element r, Node node)
    {
        try
        {
            final JoinPoint tjp = Factory.makeJP(ajc$tjp_2, null, null, r, node);
            final Timing timing = Timing.aspectOf();
            final ProceedingJoinPoint pjp = new MoveOutputClosure(new Object[] { r, node, tjp })
                    .linkClosureAndJoinPoint(65536);
            Traced traced = moveOutputTraced;
            if (traced == null)
            {
                traced = AbstractRaldaNor.class.getDeclaredMethod("moveOutputToResult", Element.class, Node.class)
                        .getAnnotation(Traced.class);
                moveOutputTraced = traced;
            }
            // The return value of addTimingStatistics is ignored because the wrapped body returns
            // nothing.
            timing.addTimingStatistics(pjp, traced);
        }
        catch (final Throwable t)
        {
            throw AbstractRaldaNor.<RuntimeException> rethrow(t);
        }
    }

    /**
     * Each request gets a new document whose root is the ef:result element. The service node is
     * later attached under that root, so the caller receives this element rather than the bare
     * node.
     */
    private Element createResultElement(HttpServletRequest request)
    {

        /* get a new document */
        final Document document = docParser.newDocument();

        /* create the root element */
        final Element result = document.createElementNS(EFNS, "ef:result");
        document.appendChild(result);

        /* add the uri to the result */
        final String requestURI = request.getParameter("_uri");
        result.setAttribute("uri", requestURI);

        if (getLog().isDebugEnabled())
            getLog().debug(new StringBuilder().append("set ef:result URI (").append(requestURI).append(")").toString());

        // getRequestURL returns a new buffer on each call, so appending to it leaves the request
        // untouched. Example: a URL ending in /app with query a=1 gives a req-url ending in
        // /app?a=1.
        final StringBuffer sb = request.getRequestURL();
        if (!Utils.isVoid(request.getQueryString()))
            sb.append("?").append(request.getQueryString());

        result.setAttribute("req-url", sb.toString());

        return result;
    }

    /**
     * True only when EF_HTTP_AUTHENTICATION reads as "true" (Boolean.valueOf ignores case and
     * gives false for null) and the container reports a remote user.
     */
    private static boolean httpAuthenticationRequest(final HttpServletRequest request)
    {
        final boolean httpAuth = Boolean.valueOf(Utils.getProperty("EF_HTTP_AUTHENTICATION"));
        if (httpAuth && !Utils.isVoid(request.getRemoteUser()))
            return true;
        return false;
    }

    /**
     * Each step returns null to let the chain continue, or a node to end it. The order means a
     * session token is taken only for requests that passed the logout, URI, license and
     * authentication checks, and only such requests reach execution.
     */
    private Node processImpl(final String uri, final HttpServletRequest request,
            final HttpServletResponse response, final boolean mustExecute,
            final Element result)
    {

        Node resultNode = null;

        // With HTTP authentication on and no URI, authentication runs first against the definition
        // URI taken from the request. If that returns null, the normal chain still runs with the
        // null uri.
        if (uri == null && httpAuthenticationRequest(request))
            resultNode = checkAuthentication(request, response, ServerUtils.getSdfUriFromRequest(request));

        if (resultNode == null)
        {

            /* check the request */
            resultNode = checkRequestAndURI(uri, request, result);

            if (resultNode == null)
            {

                /* check the license */
                resultNode = checkSessionLicense(request);

                if (resultNode == null)
                {

                    /* check the authentication */
                    resultNode = checkAuthentication(request, response, uri);

                    if (resultNode == null)
                    {

                        /* check if the user can take a token */
                        resultNode = addSessionToken(request);

                        // When mustExecute is false, a request that passes every check still gets
                        // only the null service node, with the user profile added to result when
                        // requested.
                        if (resultNode == null)
                        {

                            /* check the execute flag from the request */
                            if (mustExecute)
                                /* handle the service */
                                resultNode = processExecute(uri, request, response, result);
                            else
                                /* create a null service node */
                                resultNode = createNullNode(request, result);

                        }

                    }

                }

            }

        }

        return resultNode;

    }

    /**
     * Unlike executeImpl, the result here also goes through the license manager, and preferences
     * are not loaded here; on this path they are loaded by submitAuthenticationService when a
     * fresh login succeeds.
     */
    private Node processExecute(final String uri, final HttpServletRequest request,
            final HttpServletResponse response, final Element result)
    {

        /* setup logging context for executing the service */
        final User user = setupLoggingContext(uri, request);

        /* invoke the system to get the result */
        Node resultNode = getServiceExecutionNode(uri, request, response, user, result);

        /* post process the result */
        resultNode = licensingPostProcess(request, resultNode);

        return resultNode;

    }

    /**
     * Preferences are loaded on every call and before execution, so settings from the store are on
     * the user both when the service runs and when the profile is written.
     */
    private Node executeImpl(final String uri, final HttpServletRequest request, final Element result)
    {

        /* setup logging context for executing the service */
        final User user = setupLoggingContext(uri, request);

        /* to be sure that user preferences are loaded */
        fetchUserPreferences(user);

        /* invoke the system to get the result */
        return getServiceExecutionNode(uri, request, null, user, result);

    }

    /**
     * The user is resolved for the agent part of the URI and recorded with the URI in the current
     * logging context, so log lines written during execution carry both.
     */
    private static User setupLoggingContext(final String uri, final HttpServletRequest request)
    {

        /* get the user of the request */
        final User user = ServerUtils.getUserFrom(request, Utils.uriToAgent(uri));

        /* load logging context */
        addToLoggingContext(uri, user);

        return user;

    }

    /**
     * The license manager may replace the result node. On a LicenseException the node becomes a
     * license error node, so the exception never reaches the caller.
     */
    private Node licensingPostProcess(final HttpServletRequest request, final Node resultNode)
    {
        Node node = resultNode;
        try
        {
            node = licenseManager.checkResult(request, resultNode);
        }
        catch (final LicenseException le)
        {
            getLog().error(new StringBuilder().append(le.getClass().getName()).append(": ").append(le.getMessage()).toString());
            getLog().debug("Exception details...", le);
            final ErrorService es = createErrorService(le.getMessage(), "RaldaNor License Error", "license");
            node = es.toNode();
        }
        return node;
    }

    /**
     * Same timing wrapper as process; the closure's run calls serviceExecutionBody, which does the
     * work while holding the read lock.
     */
    @Traced
    private Node getServiceExecutionNode(final String uri, final HttpServletRequest request,
            final HttpServletResponse response, final User user, final Element result)
    {
        try
        {
            final JoinPoint tjp = Factory.makeJP(ajc$tjp_3, this, this, new Object[] { uri, request,
                    response, user, result });
            final Timing timing = Timing.aspectOf();
            final ProceedingJoinPoint pjp = new ServiceExecutionClosure(new Object[] { this, uri, request, response,
                    user, result, tjp }).linkClosureAndJoinPoint(69648);
            Traced traced = serviceExecutionTraced;
            if (traced == null)
            {
                traced = AbstractRaldaNor.class.getDeclaredMethod("getServiceExecutionNode", String.class,
                        HttpServletRequest.class, HttpServletResponse.class, User.class, Element.class)
                        .getAnnotation(Traced.class);
                serviceExecutionTraced = traced;
            }
            return (Node) timing.addTimingStatistics(pjp, traced);
        }
        catch (final Throwable t)
        {
            throw AbstractRaldaNor.<RuntimeException> rethrow(t);
        }
    }

    /**
     * Runs after each execution, normally on the shared pool, using the repository's own copy of
     * the spooler looked up by URI. That spooler is deleted in two cases: the service failed while
     * still owning it, or it has a ttl of 0. Any other spooler is kept. Delete failures and false
     * results are only logged.
     */
    final void removeServiceSpooler(final Service service)
    {
        /* get the spooler from the service */
        Spooler spooler = service.getSpooler();
        if (spooler != null)
        {
            spooler = spoolerRepository.getSpooler(spooler.getURI());
            if (isErrorSpooler(service))
            {
                /* remove the spooler of the aborted flow */
                spooler.forceServerLocal(true);
                try
                {
                    if (spoolerRepository.delete(spooler) && getLog().isInfoEnabled())
                    {
                        /* getting user */
                        final User user = service.getUser();
                        // Falls back to "<UNKNOWN>" when the service carries no user.
                        final String username = user != null ? user.getUsername() : "<UNKNOWN>";
                        getLog().info(
                                new StringBuilder().append("removed ").append(spooler).append(" due to aborted ").append(
                                "flow for service (").append(service.URI()).append(") executed by user (").append(
                                username).append(")").toString());
                    }
                }
                catch (final ServiceExecuteException see)
                {
                    if (getLog().isWarnEnabled())
                        getLog().warn("couldn't remove service-aborted spooler", see);
                }
            }
            else if (spooler != null)
            {
                /* short-term spooler */
                if (spooler.ttl() == 0)
                {
                    /* remove the short-term spooler */
                    try
                    {
                        // A false result from delete leads only to a warning; nothing else is
                        // attempted.
                        if (!spoolerRepository.delete(spooler))
                            getLog().warn(
                                    new StringBuilder().append("could not destroy short-term spooler (").append(spooler).append(
                                    ")").toString());
                        else if (getLog().isDebugEnabled())
                            getLog().debug(
                                    new StringBuilder().append("destroyed short-term spooler (").append(spooler).append(")").toString());
                    }
                    catch (final ServiceExecuteException see)
                    {
                        if (getLog().isWarnEnabled())
                            getLog().warn(new StringBuilder().append("couldn't remove short-term spooler (").append(
                                    spooler.getURI()).append(")").toString(), see);
                    }
                }
            }
        }
    }

    /**
     * True only when the service has errors, OWNERSHIP_CHANGED is not "true" and OWNS_SPOOLER is
     * "true". Example: errors with OWNS_SPOOLER "true" and no OWNERSHIP_CHANGED give true, while
     * adding OWNERSHIP_CHANGED "TRUE" gives false.
     */
    private boolean isErrorSpooler(final Service service)
    {
        if (service.hasErrors() && !checkAttribute(service, "OWNERSHIP_CHANGED"))
            if (checkAttribute(service, "OWNS_SPOOLER"))
                return true;
        return false;
    }

    /**
     * The attribute must be a String or null because it is cast; only a case-insensitive "true"
     * counts as set.
     */
    private boolean checkAttribute(final Service service, final String key)
    {
        final String value = (String) service.getAttribute(key);
        if (getLog().isDebugEnabled())
            getLog()
            .debug(
                    new StringBuilder().append("found value (").append(value).append(") for key (").append(key).append(
                    ") in service (").append(service.URI()).append(")").toString());
        /*
         * if value is null the boolean is treated as false
         */
        return Boolean.valueOf(value);
    }

    /**
     * Each part is added unless the request carries the matching attribute set to false. The
     * metadata is built from the repository's copy of the spooler and is left out entirely when
     * the service has no spooler.
     */
    private void addProfileTags(final HttpServletRequest request, final User user, final Service service,
            final Element result)
    {
        if (shouldAddProfile(request))
            addUserProfile(user, result);

        if (shouldAddWsMetadata(request))
            /* add to the result tag some metadata information */
        {
            final Spooler spooler = service.getSpooler();
            if (spooler != null)
                addWSMetadata(spoolerRepository.getSpooler(spooler.getURI()), result);
        }
    }

    /**
     * Defaults to true; only an add.metadata attribute equal to Boolean.FALSE turns the metadata
     * off, and any other non-null value must be a Boolean because of the cast.
     */
    private static boolean shouldAddWsMetadata(final HttpServletRequest request)
    {
        if (request.getAttribute("add.metadata") != null)
            if (!(Boolean) request.getAttribute("add.metadata"))
                return false;
        return true;
    }

    /**
     * Same rule as shouldAddWsMetadata, for the add.profile attribute.
     */
    private static boolean shouldAddProfile(final HttpServletRequest request)
    {
        if (request.getAttribute("add.profile") != null)
            if (!(Boolean) request.getAttribute("add.profile"))
                return false;
        return true;
    }

    /**
     * A null user passes a null username to the authorization manager, together with the plugin
     * path of the current context.
     */
    private void applyACL(final User user, final Document doc)
    {
        /* apply the ACL rules to the service */
        authorizationManager.applyACL(doc, user != null ? user.getUsername() : null, ContextUtils.getContext().getPluginPath());
    }

    /**
     * ACLs are applied to the node's whole owner document, not only to the node; a null node is
     * skipped.
     */
    private void applyACLToServiceNode(final User user, final Node node)
    {
        if (node != null)
            /* apply the ACL rules to the service */
            applyACL(user, node.getOwnerDocument());

    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Utils private methods
    //
    ////////////////////////////////////////////////////////////////////////////

    private static void addToLoggingContext(String uri, User user)
    {
        // The user must not be null, because its name is read for the EF_USER entry.
        LoggingContext.getCurrentLoggingContext().add("EF_USER", user.getUsername());
        LoggingContext.getCurrentLoggingContext().add("uri", uri);
    }

    /**
     * The request's definition file is parsed first, so a void or broken file name returns its
     * error node and no login is attempted.
     */
    private Node checkAuthentication(final HttpServletRequest request, final HttpServletResponse response,
            final String uri)
    {
        Node node = null;

        /* provide our parse exception if needed for the given file */
        Service service = getParseErrorService(ServerUtils.getFileFromRequest(request));
        if (service != null)
            node = service.toNode();

        if (node == null)
            node = submitAuthenticationService(request, response, uri);

        return node;
    }

    /**
     * Returns null when the caller may go on. That happens when the user was already authenticated
     * at the URI's authority and is just bound to the context, or when a login has just succeeded
     * without the LOGOUT_ALREADY_PERFORMED flag. Otherwise it returns the authentication service's
     * node, or an error node when no authority is found.
     */
    private Node submitAuthenticationService(final HttpServletRequest request, final HttpServletResponse response,
            final String uri)
    {
        Node node = null;
        /* provide error if we didn't find any authority for the uri */
        final String authority = getAuthorityForUri(uri);
        // An empty authority is a valid answer; only null, meaning no definition or agent supplied
        // one, leads here. The first argument becomes the message and the second the title, e.g.
        // "No SDF found for URI a/b".
        if (authority == null)
            return createErrorService("Invalid service URI ", new StringBuilder().append("No SDF found for URI ").append(
                    uri).toString(), "sdf-parse").toNode();

        if (getLog().isDebugEnabled())
            getLog().debug(new StringBuilder().append("authority (").append(authority).append(") for uri (").append(uri).append(")").toString());

        /* check if the user is already authenticated at the given authority */
        if (!authenticationManager.isAuthenticated(request, authority))
        {

            /* authenticate the user at the given authority */
            final AuthorizationService as = authenticationManager.authenticate(uri, request, response, authority);

            /* the user has been authenticated */
            if (as.isAuthorized())
            {

                /*
                 * when a login is performed need to bind the user so that a Login Service can get info
                 */
                bindUserToCurrentContext(ServerUtils.getUserFrom(request), true);

                /*
                 * executes all the services registered and links all available nodes inside the login node
                 */
                Service loginService = null;
                // The post-login service runs only when the authentication service supplies a
                // user. If execution throws, the login still counts, and the unexecuted service's
                // node is used below.
                if (as.getUser() != null)
                {

                    loginService = new LoginService(as.getUser());
                    final String path = ContextUtils.getContext().getPluginPath();
                    if (!Utils.isVoid(path))
                        loginService.setEnv("EF_PLUGIN_PATH", replaceEfRoot(path));
                    try
                    {
                        loginService = serviceExecutor.execute(loginService);
                        getLog().debug("successfully executed post login services");
                    }
                    catch (final ServiceExecuteException see)
                    {
                        getLog().warn("error executing post login services", see);
                    }
                }

                /* add it to the message */
                final Document doc = as.getDocument();
                // The post-login node is copied into the authentication document with importNode
                // so it can be appended there. ACLs and post-processing then run over that whole
                // document.
                if (doc != null)
                {
                    if (loginService != null)
                    {
                        final Node postLoginNode = loginService.toNode();
                        if (postLoginNode != null)
                            doc.getDocumentElement().appendChild(doc.importNode(postLoginNode, true));
                    }

                    /* apply the ACL rules */
                    applyACL(as.getUser(), doc);
                    postProcess(request, response, doc);
                }

                // After a successful login the node is returned only for requests flagged
                // LOGOUT_ALREADY_PERFORMED. String.valueOf turns a missing attribute into "null",
                // which reads as false.
                if (Boolean.valueOf(String.valueOf(request.getAttribute("LOGOUT_ALREADY_PERFORMED"))))
                    node = as.toNode();
            }
            else
            {
                /* return the authorization service */
                String user = as.getProperty("EF_USER");
                // A void EF_USER property is logged as "<UNDEFINED>".
                if (Utils.isVoid(user))
                    user = "<UNDEFINED>";
                if (getLog().isInfoEnabled())
                    getLog().info(new StringBuilder().append("USER(").append(user).append(") not authenticated").toString());
                node = as.toNode();
            }
        }
        else
        /* bind user only */
        {

            // Already authenticated: the user is bound to the context, but preferences are not
            // reloaded.
            bindUserToCurrentContext(ServerUtils.getUserFrom(request), false);
        }

        return node;

    }

    /**
     * A null user leaves the context untouched.
     */
    private void bindUserToCurrentContext(final User user, final boolean fetchPrefs)
    {
        if (user != null)
        {
            /* set user into context */
            ContextUtils.getContext().setUser(user);

            if (fetchPrefs)
            {
                /* to be sure that user preferences are loaded */
                fetchUserPreferences(user);
            }
        }
    }

    /**
     * One named lock per username, e.g. "old-preferences.u1", so imports for the same user take
     * the same lock while different users do not block each other.
     */
    private Lock getOldPreferencesLock(final String username)
    {
        return Utils.locate(DistributedDataStructureProvider.class).getLock(
                new StringBuilder().append("old-preferences.").append(username).toString());
    }

    /**
     * Legacy preferences are imported first so the map read afterwards includes them. Each
     * non-null value is added to the user as a session setting.
     */
    private void fetchUserPreferences(final User user)
    {
        /* old "java.util.prefs" check */
        checkOldUserPreferences(user);

        final Map<String, String> preferences = prefManager.getPreferences(user).getAll();
        for (final String key : preferences.keySet())
        {
            final String value = preferences.get(key);
            if (value != null)
            {
                user.addSessionSetting(key, value);
                getLog().debug(
                        new StringBuilder().append("Added persistent session variable (").append(key).append("), value (").append(
                        value).append(") to the User instance").toString());
            }
        }
    }

    private void checkOldUserPreferences(final User user)
    {
        // Checking the flag and importing under the same per-user lock keeps two concurrent
        // requests for one user from both seeing the flag unset and importing twice; the finally
        // block releases the lock even if the import throws.
        final Lock userLock = getOldPreferencesLock(user.getUsername());
        userLock.lock();
        try
        {
            if (hasToImportOldPreferences() && hasToImportOldPreferences(user))
                fetchOldPreferences(user);
        }
        finally
        {
            userLock.unlock();
        }
    }

    /**
     * The legacy import is considered at all only when the java.util.prefs.userRoot system
     * property is set.
     */
    private boolean hasToImportOldPreferences()
    {
        return !Utils.isVoid(System.getProperty("java.util.prefs.userRoot"));
    }

    /**
     * A user whose store already has the imported flag set to "true" is skipped. Otherwise the
     * import happens only when the legacy node for the username has at least one key. A
     * backing-store failure is logged and counts as nothing to import.
     */
    private boolean hasToImportOldPreferences(final User user)
    {
        try
        {

            if (Boolean.parseBoolean(prefManager.getPreferences(user).get(
                    EF_OLD_PREFERENCES_IMPORTED)))
                return false;

            final Preferences prefs = Preferences.userRoot().node(user.getUsername());
            return prefs.nodeExists("") && prefs.keys().length > 0;
        }
        catch (final BackingStoreException e)
        {
            getLog()
            .error(
                    new StringBuilder().append("Couldn't check old preferences for user (").append(user.getUsername()).append(
                    ")").toString());
            return false;
        }
    }

    /**
     * Values are XML-unescaped before storing; for example "a&amp;b" becomes "a&b". The flag goes
     * into the same update, so a failed read leaves it unset and the import is tried again later.
     */
    private void fetchOldPreferences(final User user)
    {
        final Preferences preferences = Preferences.userRoot().node(user.getUsername());
        final Map<String, String> prefsToAdd = new HashMap<String, String>();
        getLog().info(
                new StringBuilder().append("Loading old preferences for user (").append(user.getUsername()).append(")").toString());
        try
        {
            // Each value is read with a null default, so a key that vanishes between keys() and
            // get() is skipped instead of failing the import.
            for (final String key : preferences.keys())
            {
                final String value = preferences.get(key, null);
                if (value != null)
                {
                    final String plainValue = StringEscapeUtils.unescapeXml(value);
                    prefsToAdd.put(key, plainValue);
                    // The debug line shows the stored value before unescaping.
                    getLog().debug(
                            new StringBuilder().append("Added ").append(key).append("=").append(value).append(" to user persistent values").toString());
                }
            }
            prefsToAdd.put(EF_OLD_PREFERENCES_IMPORTED, "true");
            prefManager.getPreferences(user).update(prefsToAdd);
        }
        catch (final BackingStoreException bse)
        {
            getLog().error(
                    new StringBuilder().append("Couldn't load old preferences for user (").append(user.getUsername()).append(")").toString(),
                    bse);
        }
    }

    /**
     * Returns null when the license manager accepts the request's token, otherwise a license error
     * node. The exception is logged with class and message, and its stack trace only at debug
     * level.
     */
    private Node checkSessionLicense(final HttpServletRequest request)
    {
        try
        {
            licenseManager.checkToken(request);
        }
        catch (final LicenseException le)
        {
            getLog().error(new StringBuilder().append(le.getClass().getName()).append(": ").append(le.getMessage()).toString());
            getLog().debug("Exception details...", le);
            final ErrorService es = createErrorService(le.getMessage(), "RaldaNor License Error", "license");
            return es.toNode();
        }
        return null;
    }

    /**
     * Same error handling as checkSessionLicense, but asks the license manager for a token; in
     * processImpl it runs only after authentication has passed.
     */
    private Node addSessionToken(final HttpServletRequest request)
    {
        try
        {
            licenseManager.getToken(request);
        }
        catch (final LicenseException le)
        {
            getLog().error(new StringBuilder().append(le.getClass().getName()).append(": ").append(le.getMessage()).toString());
            getLog().debug("Exception details...", le);
            final ErrorService es = createErrorService(le.getMessage(), "RaldaNor License Error", "license");
            return es.toNode();
        }
        return null;
    }

    /**
     * A request flagged LOGOUT_ALREADY_PERFORMED gets the bare null service node. The void-URI
     * case goes through createNullNode instead, which may also add the profile. A null return lets
     * the chain continue.
     */
    private Node checkRequestAndURI(final String uri, final HttpServletRequest request, final Element result)
    {
        /*
         * if logout has already been performed then return a null node
         */
        if (Boolean.valueOf(String.valueOf(request.getAttribute("LOGOUT_ALREADY_PERFORMED"))))
        {
            getLog().warn(
                    new StringBuilder().append("Cannot execute service (").append(uri).append(") since logout has already been perfomed.").toString());
            return nullService.toNode();
        }
        /* if the URI is void the return a null node */
        else if (Utils.isVoid(uri))
        {
            /* build the result */
            return createNullNode(request, result);
        }
        return null;
    }

    /**
     * The profile is written onto the result element, not onto the returned node; processBody
     * later attaches the node under that same element.
     */
    private Node createNullNode(final HttpServletRequest request, final Element result)
    {
        final Node node = nullService.toNode();
        if (shouldAddProfile(request))
            addUserProfile(ServerUtils.getUserFrom(request), result);
        return node;
    }

    /**
     * Skipped when no post-processor was located. The environment passes the request, spooler
     * repository and authentication manager under fixed keys; "response" is left out when it is
     * null, as on the execute path.
     */
    private void postProcess(final HttpServletRequest request, final HttpServletResponse response,
            final Document document)
    {
        if (postProcessor != null)
        {
            final Map<String, Object> environment = new HashMap<String, Object>();
            environment.put("request", request);
            if (response != null)
                environment.put("response", response);
            environment.put("repository", spoolerRepository);
            environment.put("authentication.manager", authenticationManager);
            postProcessor.process(document, environment);
        }
    }

    /**
     * Builds ef:profile with ef:user, ef:login-name and an ef:session-list. The list holds one
     * ef:session per setting whose string form is not void, with the setting key as its id
     * attribute.
     */
    private void addUserProfile(final User user, final Element result)
    {
        final Document document = result.getOwnerDocument();
        Element profile = document.createElementNS(EFNS, "ef:profile");
        result.appendChild(profile);
        Element elem = document.createElementNS(EFNS, "ef:user");
        elem.appendChild(document.createTextNode(user.getUsername()));
        profile.appendChild(elem);
        elem = document.createElementNS(EFNS, "ef:login-name");
        elem.appendChild(document.createTextNode(user.getLoginName()));
        profile.appendChild(elem);
        final Element list = document.createElementNS(EFNS, "ef:session-list");
        profile.appendChild(list);

        final Map<String, SessionValue> map = user.getSessionSettings();
        if (getLog().isDebugEnabled())
            getLog().debug(new StringBuilder().append("session setting size (").append(map.size()).append(")").toString());
        for (final Map.Entry<String, SessionValue> entry : map.entrySet())
        {
            final SessionValue value = entry.getValue();
            final String text = value.toString();
            if (!Utils.isVoid(text))
            {
                addObjectToSessionList(document, list, entry.getKey(), value);
            }
        }
    }

    /**
     * The SessionValue writes its own content into the element, and the key is set as the id
     * afterwards.
     */
    private static void addObjectToSessionList(final Document document, final Element list, final String key,
            final SessionValue value)
    {
        final Element session = document.createElementNS(EFNS, "ef:session");
        value.appendTo(session);
        session.setAttribute("id", key);
        list.appendChild(session);
    }

    /**
     * The ef:metadata-ws element is always appended, empty when spooler is null. With a spooler it
     * holds one ef:flow element whose times are written with String.valueOf.
     */
    private static void addWSMetadata(final Spooler spooler, final Element result)
    {
        /* the result document */
        final Document document = result.getOwnerDocument();

        /* ef:metadata-ws */
        final Element metadata = document.createElementNS(EFNS, "ef:metadata-ws");
        /* appending the metadata-ws tag in the result tag */
        result.appendChild(metadata);

        if (spooler != null)
        {

            /* flow data */
            final Element elem = document.createElementNS(EFNS, "ef:flow");
            elem.setAttribute("id", spooler.getURI());
            elem.setAttribute("name", spooler.getName());
            elem.setAttribute("creation-time-long", String.valueOf(spooler.creationTime()));
            elem.setAttribute("life-time-long", String.valueOf(spooler.lifeTime()));

            /* appending the metadata info */
            metadata.appendChild(elem);
        }

    }

    /**
     * The service's own authority wins, then the agent's, each expanded with Utils.expand.
     * Example: a service without authority whose agent has an empty authority gives "". When no
     * agent info is found and the service has no authority of its own, the result is null.
     */
    private String getAuthorityForUri(final String uri)
    {
        final ServiceInfo si = serviceDefinitionStore.getService(uri);
        if ((si != null) && !Utils.isVoid(si.getAuthority()))
            return Utils.expand(si.getAuthority());
        final AgentInfo ai = serviceDefinitionStore.getAgentInfo(Utils.uriToAgent(uri));
        if (ai != null)
            if (!Utils.isVoid(ai.getAuthority()))
                return Utils.expand(ai.getAuthority());
            else
                return "";
        return null;
    }

    /**
     * Does the work of process: it builds the result element, runs the check chain, substitutes
     * the null service node when nothing was produced and moves the node under the result. The
     * value returned is the ef:result element.
     */
    final static Node processBody(final AbstractRaldaNor engin, final String uri,
            final HttpServletRequest request, final HttpServletResponse response,
            final boolean mustExecute, final JoinPoint tjp)
    {
        final Element result = engin.createResultElement(request);
        Node node = engin.processImpl(uri, request, response, mustExecute, result);
        // Makes sure there is always a node to attach, whatever the chain produced.
        if (node == null)
            node = engin.nullService.toNode();
        moveOutputToResult(result, node);
        return result;
    }

    /**
     * Same shape as processBody, but runs executeImpl, so none of the logout, license or
     * authentication checks apply.
     */
    final static Node executeBody(final AbstractRaldaNor engin, final String uri,
            final HttpServletRequest request, final JoinPoint tjp)
    {
        final Element result = engin.createResultElement(request);

        Node node = engin.executeImpl(uri, request, result);
        if (node == null)
            node = engin.nullService.toNode();
        moveOutputToResult(result, node);
        return result;
    }

    /**
     * DOM adoptNode detaches the node from its old document and gives it to the result's document,
     * which appendChild needs for a node built in another document.
     */
    final static void moveOutputBody(final Element r, final Node node, final JoinPoint tjp)
    {
        r.appendChild(r.getOwnerDocument().adoptNode(node));
    }

    /**
     * The read lock is held for the whole run, so destroy can wait for it. After shutdown starts,
     * only requests carrying EF_CALLSERVICE_REQUEST still run. The node gets ACLs, post-processing
     * and profile tags before it is returned. The inner finally queues spooler removal whether
     * those steps succeed or throw.
     */
    final static Node serviceExecutionBody(final AbstractRaldaNor engin, final String uri,
            final HttpServletRequest request, final HttpServletResponse response, final User user,
            final Element result, final JoinPoint tjp)
    {
        /* keep destroy() waiting while the service runs */
        engin.rwl.readLock().lock();
        try
        {
            Service service;
            // Example: once destroy has begun, a request for URI a/b by user u1 without the
            // attribute logs a refusal and gets an error service reading "RaldaNor has been
            // closed."; a request carrying the attribute runs normally.
            if (engin.isDestroyed && request.getAttribute("EF_CALLSERVICE_REQUEST") == null)
            {

                engin.getLog().warn(
                        new StringBuilder().append("RaldaNor has been closed, refusing to execute service (").append(
                        uri).append(") for user (").append(user.getUsername()).append(")").toString());
                service = createErrorService("RaldaNor has been closed.");

            }
            else
            {
                service = engin.runServiceFromRequest(uri, request);
            }
            // The finally block here makes sure the service's spooler is handled even if
            // rendering, ACLs or post-processing throw.
            try
            {

                final Node node = service.toNode();
                engin.applyACLToServiceNode(user, node);
                if (node != null)
                    engin.postProcess(request, response, node.getOwnerDocument());
                engin.addProfileTags(request, user, service, result);
                return node;

            }
            finally
            {
                try
                {
                    // Removal is queued on the shared pool so the response is not delayed by it.
                    // The pool thread clears its ContextUtils context afterwards because pool
                    // threads are reused for later removals.
                    EXECUTOR.execute(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            try
                            {
                                engin.removeServiceSpooler(service);
                            }
                            finally
                            {
                                ContextUtils.clear();
                            }
                        }
                    });
                }
                catch (final RejectedExecutionException e)
                {
                    // fallback on executing in current thread
                    engin.removeServiceSpooler(service);
                }
            }
        }
        catch (final Exception e)
        {
            // The exception is logged here and rethrown unchanged, and the outer finally releases
            // the read lock in every case.
            engin.getLog().error("Unexpected error during service execution.", e);
            throw e;

        }
        finally
        {
            engin.rwl.readLock().unlock();
        }
    }

    /* rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        // Generic erasure makes the cast do nothing at run time, so a checked throwable passes
        // through without being declared. The RuntimeException return type only lets callers write
        // "throw rethrow(t)".
        throw (T) thrown;
    }

    /**
     * Fills the four static join-point parts when the class is loaded, before any traced method
     * can run.
     */
    static
    {
        ajc$preClinit();
    }

    /**
     * Static part for process, passed to Factory.makeJP on each call.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    /**
     * Static part for execute.
     */
    private static JoinPoint.StaticPart ajc$tjp_1;

    /**
     * Static part for moveOutputToResult.
     */
    private static JoinPoint.StaticPart ajc$tjp_2;

    /**
     * Static part for getServiceExecutionNode.
     */
    private static JoinPoint.StaticPart ajc$tjp_3;

    /* lazily cached @Traced annotations of the traced methods */
    private static Traced processTraced;

    private static Traced executeTraced;

    private static Traced moveOutputTraced;

    private static Traced serviceExecutionTraced;

    /**
     * Describes each traced method to the AspectJ Factory by kind, name, declaring type, parameter
     * types and names, and return type, so each join point can report which method it belongs to.
     */
    private static void ajc$preClinit()
    {
        Factory factory = new Factory("AbstractRaldaNor.java", AbstractRaldaNor.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "process",
                        "com.raldanor.server.repository.AbstractRaldaNor",
                        "java.lang.String:javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpServletResponse:boolean",
                        "uri:request:response:mustExecute", "",
                        "org.w3c.dom.Node"),
                394);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "execute",
                        "com.raldanor.server.repository.AbstractRaldaNor",
                        "java.lang.String:javax.servlet.http.HttpServletRequest",
                        "uri:request", "",
                        "org.w3c.dom.Node"),
                410);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "moveOutputToResult",
                        "com.raldanor.server.repository.AbstractRaldaNor",
                        "org.w3c.dom.Element:org.w3c.dom.Node", "result:node",
                        "", "void"),
                423);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getServiceExecutionNode",
                        "com.raldanor.server.repository.AbstractRaldaNor",
                        "java.lang.String:javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpServletResponse:com.raldanor.common.User:org.w3c.dom.Element",
                        "uri:request:response:user:result", "",
                        "org.w3c.dom.Node"),
                523);
    }
}
