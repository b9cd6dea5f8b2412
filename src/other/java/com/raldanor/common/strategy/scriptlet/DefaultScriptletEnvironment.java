/*
 * Implements the scriptlet environment: each method forwards a scriptlet request either to a
 * server component fetched through Utils.locate or to the request context from ContextUtils,
 * usually after an AuthorizationChecks call for the current context user. Service calls run
 * through a ServiceCaller, and findOutput narrows their DOM result to its ef:output element.
 * Scheduler, spooler, service-definition and session queries hand back unmodifiable lists. Most
 * authorization failures are logged and turned into null, false, an empty result or an error node
 * instead of being thrown. The environment Properties given to the constructor are shared and
 * mutable: getEnvironment returns that same object, and loadConf and loadPluginConf write into it.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.repository.SpoolerDetailsFactory;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.utils.ExpandingProperties;
import com.raldanor.server.utils.PluginConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Default implementation of the scriptlet environment object, to be
 * used as default inside EF. The scriptlet environment object is a
 * set of services and data that EF provides to any scriptlet
 * plugin.</p>
 * 
 * @see ScriptletEnvironment
 */
class DefaultScriptletEnvironment implements ScriptletEnvironment {
    /**
     * findOutput uses this qualified name both to search descendants with getElementsByTagName and
     * as the qualified name of the element it creates for fragments.
     */
    private static final String EF_OUTPUT = "ef:output";

    /**
     * The logger manager.
     */
    private final RaldaNorLoggerManager loggerManager;

    /**
     * Processor environment variables.
     */
    private final Properties environemnt;

    /**
     * Cache manager used to get the EF session cache. We keep a reference to
     * the cache manager and not to the EF session cache (i.e. the result of
     * {@code cacheManager.get()}).
     */
    private final CacheManager cacheManager;

    /**
     * RaldaNor performance utility.
     */
    private final Performance performance;

    /**
     * RaldaNor configuration helper.
     */
    private final Configuration configuration;

    /**
     * Constructor.
     * 
     * @param loggerManager The logger manager.
     * 
     * @param environemnt A set of name=value items.
     * 
     * @param cacheManager The cache manager to get cache from.
     */
    DefaultScriptletEnvironment(RaldaNorLoggerManager loggerManager,
                                Properties environemnt,
                                CacheManager cacheManager) {
        // All three collaborators are required; a null argument fails here, at construction,
        // rather than later inside a scriptlet call.
        if (loggerManager == null) {
            throw new IllegalArgumentException("Null logger manager");
        }
        if (environemnt == null) {
            throw new IllegalArgumentException("Null environemnt");
        }
        if (cacheManager == null) {
            throw new IllegalArgumentException("Null cache manager");
        }

        // The cache manager is stored instead of a cache, so getSessionMap asks it for the current
        // cache on every call.
        this.loggerManager = loggerManager;
        this.environemnt = environemnt;
        this.cacheManager = cacheManager;
        // Performance is located once and reused for the object's lifetime, while scheduler,
        // spooler repository and session manager are located again on each use.
        performance = Utils.locate(Performance.class);
        configuration = new Configuration();
    }

    /** {@inheritDoc} */
    @Override
    public Log getLog(String category) {
        return loggerManager.getLog(category);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Object> getSessionMap() {
        // The map is created lazily under a fixed cache key; later calls that get the same cache
        // find the map stored here and return it instead of creating a new one.
        Cache cache = cacheManager.get();
        @SuppressWarnings("unchecked")
        Map<String, Object> sessionMap = (Map<String, Object>) cache.get("ScriptletEnvironment.SessionMap");

        if (sessionMap == null) {
            sessionMap = new HashMap<String, Object>();

            // Because the new map is added to the cache before it is returned, entries a scriptlet
            // puts in it afterwards go into the stored instance.
            cache.add("ScriptletEnvironment.SessionMap", sessionMap);
        }

        return sessionMap;
    }

    /** {@inheritDoc} */
    @Override
    public Properties getEnvironment() {
        // The live Properties object is returned, not a copy, so changes made through it are seen
        // by loadProperties and by every other holder of this environment.
        return environemnt;
    }

    /** {@inheritDoc} */
    @Override
    public Node getLicenseStatus() {
        // Only the root element of the license status document is handed to the scriptlet, not the
        // Document itself.
        return Utils.locate(LicenseManager.class).getStatus()
            .getDocumentElement();
    }

    /** {@inheritDoc} */
    @Override
    public Node getAclStatus() {
        return Utils.locate(AuthorizationManager.class).getAclStatus();
    }

    /** {@inheritDoc} */
    @Override
    public Node execute(String uri, Map<String, ? extends Object> parameters) {
        // A null SDF is passed on to ServiceCallerFactory.newCaller; what that selects is decided
        // by the factory.
        return execute(null, uri, parameters);
    }

    /** {@inheritDoc} */
    @Override
    public Node execute(String sdf, String uri,
                        Map<String, ? extends Object> parameters) {
        ServiceCaller caller = ServiceCallerFactory.newCaller(sdf, uri);
        // The original response is captured first so that the finally block can put it back.
        HttpServletResponse origResponse = ContextUtils.getContext()
            .getResponse();
        // use a response wrapper to prevent the called service from
        // setting the HTTP status of the current response.
        HttpServletResponse wrappedResponse = new HttpServletResponseWrapper(
            origResponse) {
            // Both setStatus overloads are empty, so a status the nested service sets is
            // discarded; other response methods still reach the original response through the
            // wrapper.
            public void setStatus(int status) {
            }

            public void setStatus(int status, String message) {
            }
        };
        // From here until the finally block, any code reading the context response sees the
        // wrapper.
        ContextUtils.getContext().setResponse(wrappedResponse);
        Node output;
        try {
            // Parameter values are converted to string arrays before the call, and the caller's
            // result node is reduced by findOutput to its ef:output element.
            output = findOutput(caller.execute(Utils.convertValuesToStringArray(parameters)).getResult());
        } finally {
            // The original response is restored even when the service call throws, so the outer
            // request does not keep the wrapper.
            ContextUtils.getContext().setResponse(origResponse);
        }
        return output;
    }

    @Override
    public Node executeAsUser(String username, String sdf, String uri,
                              Map<String, ? extends Object> parameters) {
        // The user is read before the try block so the error message below can name them.
        User currentUser = getCurrentUser();
        try {
            // The current user must be allowed to run services as another user; only then is a
            // caller built for the target username.
            AuthorizationChecks.checkExecuteAsUserAuthorization(currentUser);

            ServiceCaller caller = ServiceCallerFactory.newCaller(username, sdf, uri);

            // Unlike execute, no response wrapper is installed here, so the nested service runs
            // against the current context response.
            return findOutput(caller.execute(Utils.convertValuesToStringArray(parameters)).getResult());
        } catch (UnauthorizedOperationException exc) {
            // An unauthorized call is logged and answered with an error node, so the scriptlet
            // receives a Node and no exception.
            final String msg = "User (" + currentUser +
                               ") is not authorized to run services as a different user.";
            getLog().error("Tentative to execute service (" + uri + ") as user (" + username + ")", exc);
            return new EFErrorException("Error on service execution", msg).toEFError();
        }
    }

    /**
     * <p>Extracts from a node containing an SVC DOM document the {@code ef:output}
     * element inside {@code ef:svc}. The method does this by doing a substitution,
     * i.e. it replaces {@code ef:svc} with {@code ef:output} itself (but only if
     * such a substitution is needed, i.e. it only makes sense when the original
     * root node is an {@code ef:execute} or {@code ef:svc}.</p>
     * 
     * <p>If the input node is a {@code DOCUMENT_FRAGMENT} node (encoded from a scriptlet result),
     * its child nodes are moved into a new {@code ef:output} element appended to its owner document.</p>
     * 
     * <p>Inside the input node there should be exactly one SVC but
     * returning the first one does not represent a big issue.</p>
     * 
     * @param node The input node to process.
     * 
     * @return The first {@code ef:output} element found, the input element itself
     * if none is found, or {@code null} if the input node is {@code null}.
     */
    static Node findOutput(Node node) {
        Node resultNode;
        
        // A null result from a service call simply yields null.
        if (node == null) {
            return null;
        }

        Document document = node.getOwnerDocument();

        // For an element, the first ef:output descendant in document order is chosen; for example,
        // a root ef:svc holding one ef:output gets that ef:output as the document's new root in
        // its place.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NodeList children = ((Element) node).getElementsByTagName(EF_OUTPUT);
            if (children.getLength() > 0) {
                resultNode = children.item(0);
                // replaceChild is called on the owner document, so it replaces node there only
                // when node is a direct child of that document.
                document.replaceChild(resultNode, node);
            } else {
                // When the element has no ef:output descendant, it is returned unchanged and the
                // document is not modified.
                resultNode = node;
            }
        } else if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            // A fragment has no element of its own to return, so a new ef:output element is
            // created in the fragment's owner document and appended to it.
            resultNode = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_OUTPUT);
            document.appendChild(resultNode);

            NodeList childNodes = node.getChildNodes();

            // appendChild moves a node out of the fragment and the live NodeList shrinks, so
            // item(0) is always the next remaining child; a fragment with three children goes
            // through the loop three times.
            while (childNodes.getLength() > 0) {
                resultNode.appendChild(childNodes.item(0));
            }
        } else {
            // Any other node type, such as a text node or a Document, is rejected.
            throw new IllegalArgumentException("Invalid node type (" + node.getNodeType()
                                                                + ") is neither Element nor Fragment.");
        }

        return resultNode;
    }

    @Override
    public TriggerDetails schedule(String uri, Map<String, ? extends Object> parameters, Trigger trigger) {
        // Same null-SDF delegation as the two-argument execute.
        return schedule(null, uri, parameters, trigger);
    }

    @Override
    public TriggerDetails schedule(String sdf, String uri, Map<String, ? extends Object> parameters, Trigger trigger) {
        // The current context user is passed to the scheduler together with the converted
        // parameters.
        ServiceScheduler scheduler = scheduler();
        try {
            return scheduler.schedule(sdf, uri, Utils.convertValuesToStringArray(parameters),
                    ContextUtils.getContext().getUser(), trigger);
        } catch (Exception e) {
            // Every exception, not only authorization failures, is logged and turned into a null
            // result.
            getLog().error(new StringBuilder("Unable to schedule service uri (").append(uri)
                        .append("), sdf (").append(sdf).append("), trigger (").append(trigger.toString())
                        .append(")").toString(), e);
            return null;
        }
    }

    @Override
    public TriggerDetails getTrigger(String id, String group) {
        try {
            // The two-argument form always asks for a non-system trigger.
            return scheduler().getTrigger(id, group, false);
        } catch (UnauthorizedOperationException e) {
            // A trigger the user may not read is logged and reported as null, the same result a
            // scriptlet would have to treat as absent.
            getLog().error(
                    new StringBuilder("Cannot retrieve the requested trigger (").append(group).append(".")
                            .append(id).append(")").toString(), e);
            return null;
        }
    }

    @Override
    public TriggerDetails getTrigger(String id, String group, boolean isSystem) {
        try {
            // Same lookup as above, with the caller choosing whether a system trigger is meant.
            return scheduler().getTrigger(id, group, isSystem);
        } catch (UnauthorizedOperationException e) {
            getLog().error(
                    new StringBuilder("Cannot retrieve the requested system trigger (").append(group)
                                .append(".").append(id).append(")").toString(), e);
            return null;
        }
    }

    @Override
    public List<TriggerDetails> getTriggers() {
        // Both trigger types are requested, limited to the current context user.
        return Collections.unmodifiableList(scheduler().getTriggers(ContextUtils.getContext().getUser(),
                ServiceScheduler.TriggerTypeFilter.BOTH));
    }

    @Override
    public List<TriggerDetails> getAllTriggers() {
        // The same query with no user argument, so the result is whatever the scheduler returns
        // for all users.
        return Collections.unmodifiableList(scheduler().getTriggers(ServiceScheduler.TriggerTypeFilter.BOTH));
    }

    private static ServiceScheduler scheduler() {
        return Utils.locate(ServiceScheduler.class);
    }

    /**
     * Returns the spooler repository.
     * 
     * @return The spooler repository.
     */
    private static SpoolerRepository spoolerRepository() {
        return Utils.locate(SpoolerRepository.class);
    }

    /**
     * Returns the session manager.
     * 
     * @return The session manager.
     */
    private static RaldaNorSessionManager sessionManager() {
        return Utils.locate(RaldaNorSessionManager.class);
    }

    /**
     * Returns a logger for this class.
     * 
     * @return A logger for this class.
     */
    private Log getLog() {
        // A logger is looked up on each call; getClass() gives the runtime class of this object.
        return LogFactory.getLog(this.getClass());
    }

    /**
     * Returns the current user.
     * 
     * @return The current user (may be {@code null}).
     */
    private static User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }

    /** {@inheritDoc} */
    @Override
    public SpoolerDetails getSpooler(String uri) {
        SpoolerDetails sd = null;

        // A missing spooler and a spooler the user may not read both lead to a null result.
        Spooler spooler = spoolerRepository().getSpooler(uri);

        if (spooler != null) {
            try {
                // The read check runs before the details object is built, so no details exist for
                // a spooler the user may not read.
                AuthorizationChecks.checkReadAuthorizationOnSpooler(getCurrentUser(), spooler);
                sd = SpoolerDetailsFactory.newSpoolerDetails(spooler);
            } catch (UnauthorizedOperationException e) {
                getLog().error(new StringBuilder("Cannot retrieve the requested spooler (").append(uri)
                        .append(")").toString(), e);
            }
        }

        return sd;
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> getSpoolers() {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();

        User currentUser = getCurrentUser();
        // The repository is given the current user, and no further authorization check is made
        // here; only hidden spoolers are removed.
        List<Spooler> spoolers = spoolerRepository().getSpoolers(currentUser);

        for (Spooler spooler: spoolers) {
            if (!spooler.isHidden()) {
                result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
            }
        }

        return Collections.unmodifiableList(result);
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> getAllSpoolers() {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();

        User currentUser = getCurrentUser();
        // The repository call takes no user, so each spooler is checked individually below.
        Set<Spooler> spoolers = spoolerRepository().getAllSpoolers();

        for (Spooler spooler: spoolers) {
            try {
                // Hidden spoolers are skipped before the authorization check, so they are neither
                // checked nor logged.
                if (!spooler.isHidden()) {
                    AuthorizationChecks.checkReadAuthorizationOnSpooler(currentUser, spooler);
                    result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
                }
            } catch (UnauthorizedOperationException e) {
                // Unauthorized spoolers are skipped silently, apart from a debug entry, so the
                // list contains only the readable ones.
                getLog().debug(
                        new StringBuilder("User (").append(currentUser)
                                .append(") is not authorized to read spooler (").append(spooler.getURI())
                                .append(")").toString());
            }
        }

        return Collections.unmodifiableList(result);
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> queryAllSpoolers(String query) throws InvalidQueryException {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();

        User currentUser = getCurrentUser();
        // The query runs without a user; unlike getAllSpoolers, hidden spoolers are not removed,
        // and only the per-spooler read check filters the matches.
        List<Spooler> spoolers = spoolerRepository().querySpoolers(query);

        for (Spooler spooler : spoolers) {
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpooler(currentUser, spooler);
                result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
            } catch (UnauthorizedOperationException e) {
                getLog().debug(
                        new StringBuilder("User (").append(currentUser)
                                .append(") is not authorized to read spooler (").append(spooler.getURI())
                                .append(")").toString());
            }
        }

        return Collections.unmodifiableList(result);
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> queryAllSpoolers(String query, String type) throws InvalidQueryException {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();

        User currentUser = getCurrentUser();
        // Same as the one-argument form, with the repository also filtering matches by the given
        // type.
        List<Spooler> spoolers = spoolerRepository().querySpoolers(query, type);

        for (Spooler spooler : spoolers) {
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpooler(currentUser, spooler);
                result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
            } catch (UnauthorizedOperationException e) {
                getLog().debug(
                        new StringBuilder("User (").append(currentUser)
                                .append(") is not authorized to read spooler (").append(spooler.getURI())
                                .append(")").toString());
            }
        }

        return Collections.unmodifiableList(result);
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> querySpoolers(String query) throws InvalidQueryException {
        return querySpoolersImpl(query, null);
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> querySpoolers(String query, String type) throws InvalidQueryException {
        return querySpoolersImpl(query, type);
    }

    /**
     * Implements {@link #querySpoolers(String)} and {@link #querySpoolers(String, String)}.
     * 
     * @param query The query string.
     * @param type The type of spooler as a String; may be {@code null}.
     * 
     * @return A list of zero or more {@link SpoolerDetails} object matching the query and the --optional--
     *      spooler type filter.
     */
    private List<SpoolerDetails> querySpoolersImpl(String query, String type) throws InvalidQueryException {
        List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();

        // A null type chooses the repository overload without a type filter; in both branches the
        // repository receives the current user and no further check is made here.
        List<Spooler> spoolers = (type != null)
                ? spoolerRepository().querySpoolers(getCurrentUser(), query, type)
                : spoolerRepository().querySpoolers(getCurrentUser(), query);

        for (Spooler spooler : spoolers) {
            result.add(SpoolerDetailsFactory.newSpoolerDetails(spooler));
        }

        return Collections.unmodifiableList(result);
    }

    /** {@inheritDoc} */
    @Override
    public ServiceDetails getService(String sdf, String uri) {
        // Returns null when the definition store knows no service for this SDF and URI; no
        // authorization check is made for a single service.
        ServiceInfo serviceInfo = Utils.locate(ServiceDefinitionStore.class).getService(sdf, uri);
        ServiceDetails result;
        if (serviceInfo == null) {
            result = null;
        } else {
            result = new ServiceDetails(serviceInfo);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public List<ServiceDetails> getServices(String sdf) {
        List<ServiceInfo> servicesInfoList = Utils.locate(ServiceDefinitionStore.class).getServices(sdf);
        List<ServiceDetails> servicesDetailsList = new ArrayList<ServiceDetails>();
        // Null entries in the store's list are skipped, and every remaining service is included
        // only if the current user may execute it.
        if (!servicesInfoList.isEmpty()) {
            for (ServiceInfo serviceInfo : servicesInfoList) {
                if (serviceInfo != null) {
                    User user = getCurrentUser();

                    try {
                        AuthorizationChecks.checkExecuteAuthorizationOnService(user, serviceInfo);
                        servicesDetailsList.add(new ServiceDetails(serviceInfo));
                    } catch (UnauthorizedOperationException e) {
                        // An unauthorized service is skipped and logged at debug level with the
                        // user's name and the service id.
                        getLog().debug(
                                String.format("User (%s) not authorized to execute service (%s)",
                                        user.getUsername(), serviceInfo.getServiceId()));
                    }
                }
            }
        }

        return Collections.unmodifiableList(servicesDetailsList);
    }

    /** {@inheritDoc} */
    @Override
    public boolean checkSDF(String sdf) {
        // Result is true unless parseSDF throws SdfParsingException; other exceptions propagate to
        // the scriptlet.
        boolean res = true;
        try {
            Utils.locate(ServiceDefinitionStore.class).parseSDF(sdf);
        } catch (SdfParsingException spe) {
            getLog().debug(new StringBuilder("Failed to load SDF (").append(sdf).append(")").toString(), spe);
            res = false;
        }
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public ResponseProperties getResponseProperties() {
        return ContextUtils.getContext().getResponseProperties();
    }

    /** {@inheritDoc} */
    @Override
    public SessionDetailsList getSessions() {
        // An unauthorized caller gets this empty list instead of an exception.
        SessionDetailsList sdl = new SessionDetailsList();
        try {
            // Reading the session list needs admin read rights; invalidating a session needs admin
            // write rights.
            AuthorizationChecks.checkAdminAuthorization(getCurrentUser(), "read");
            sdl = sessionManager().getSessionList();
        } catch (UnauthorizedOperationException e) {
            getLog().debug(
                    new StringBuilder("User (").append(getCurrentUser())
                            .append(") is not authorized to access to EF sessions.").toString());
        }
        return sdl;
    }

    /** {@inheritDoc} */
    @Override
    public boolean invalidateSession(String sessionId) {
        boolean result;

        try {
            AuthorizationChecks.checkAdminAuthorization(getCurrentUser(), "write");
            // The result comes from the session manager's own invalidate result, or is false when
            // the caller lacks admin write rights.
            result = sessionManager().invalidate(sessionId);
        } catch (UnauthorizedOperationException e) {
            getLog().debug(
                    new StringBuilder("User (").append(getCurrentUser())
                            .append(") is not authorized to invalidate EF sessions.").toString());
            result = false;
        }

        return result;
    }
    
    /** {@inheritDoc} */
    @Override
    public Performance getPerformance() {
        return performance;
    }

    /** {@inheritDoc} */
    @Override
    public Configuration getConfiguration() {
        return configuration;
    }
    
    /** {@inheritDoc} */
    @Override
    public void loadConf(File confFile, LoadMode mode) throws FileNotFoundException, IOException {
        // A null file fails with IllegalArgumentException; a missing or unreadable file throws
        // before the environment is touched.
        if (confFile == null) {
            throw new IllegalArgumentException("Invalid null configuration file passed.");
        }
        
        final Properties newProps = new Properties();
        // try-with-resources closes the stream even when load fails, and loading finishes before
        // any property is merged.
        try (FileInputStream in = new FileInputStream(confFile)) {
            newProps.load(in);
        }
        this.loadProperties(newProps, mode);
    }
    
    @Override
    public void loadPluginConf(String pluginName, LoadMode mode) {
        // The plugin's properties go through the same validation, mode and expansion rules as a
        // file.
        this.loadProperties(new PluginConf(pluginName).getProperties(), mode);
    }
    
    private void loadProperties(Properties newProps, LoadMode mode) {
        // allProps starts as a copy of the current environment and receives the accepted new
        // values, so each new value can be read back in expanded form against both sets.
        ExpandingProperties allProps = new ExpandingProperties();
        allProps.putAll(this.getEnvironment());
        
        final List<String> newPropNames = new ArrayList<String>();
        for (String propName: newProps.stringPropertyNames()) {
            if (Utils.isValidPropertyName(propName)) {
                // With OVERWRITE every valid name is taken; with any other mode only names the
                // environment lacks are taken. Example: environment a=1, file a=2 and b=3;
                // OVERWRITE sets a and b, another mode sets only b.
                if (mode == LoadMode.OVERWRITE || !getEnvironment().containsKey(propName)) {
                    allProps.setProperty(propName, newProps.getProperty(propName));
                    newPropNames.add(propName);
                }
            }
        }
        
        // We want to expand each new property value, not the existing
        // ones (which are already expanded).
        //
        for (String propName: newPropNames) {
            // Only the accepted names are written back, so existing environment entries are never
            // re-expanded or dropped; invalid names are ignored.
            this.getEnvironment().setProperty(propName, allProps.getProperty(propName));
        }
    }
    
    @Override
    public boolean checkAuthorization(String username, String acl, AclAction action) {
        // All three arguments are required; a null or void username or ACL, or a null action, is
        // rejected instead of answering false.
        if (Utils.isVoid(username) || Utils.isVoid(acl) || action == null) {
            throw new IllegalArgumentException("Invalid null or empty argument");
        }
        
        boolean result;
        
        switch (action) {
        case read:
        case write:
        case execute:
            // A single action is passed by its enum name as the action string.
            result = AuthorizationChecks.checkAuthorization(username, acl, action.toString());
            break;
        case all:
            // For all, the actions are checked in order read, write, execute, stopping at the
            // first denial: read true and write false gives false, and execute is never checked.
            result = AuthorizationChecks.checkAuthorization(username, acl, AclAction.read.toString());
            result = result ? result & AuthorizationChecks.checkAuthorization(username, acl, AclAction.write.toString()) : result;
            result = result ? result & AuthorizationChecks.checkAuthorization(username, acl, AclAction.execute.toString()) : result;
            break;
        // Reached only if AclAction has a constant not listed above; such an action is treated as
        // denied.
        default:
            result = false;
        }
        
        return result;
    }
}
