package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetailsList;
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
import com.raldanor.server.authorization.eftoken.Token;
import com.raldanor.server.spoolers.SpoolerPredicates;
import com.raldanor.server.utils.ExpandingProperties;
import com.raldanor.server.utils.PluginConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The default scriptlet environment.
 * <p>
 * Public because BeanShell scripts call it as the <code>raldanor</code> bean: BeanShell resolves a
 * call whose argument types differ from the parameter types on the bean's own class, and cannot
 * invoke the methods of a class that is not public.
 */
public class DefaultScriptletEnvironment implements ScriptletEnvironment {

    /**
     * Matched by qualified tag name in findOutput, so a service output element is found only when
     * it uses exactly the "ef" prefix.
     */
    private static final String EF_OUTPUT = "ef:output";

    private final RaldaNorLoggerManager loggerManager;
    private final Properties environment;
    private final CacheManager cacheManager;
    private final Performance performance;

    private final Configuration configuration;

    /**
     * Builds a new DefaultScriptletEnvironment.
     *
     * @param manager the EF logger manager to use
     * @param environment the environment to use
     * @param cacheManager the cache manager to use
     */
    DefaultScriptletEnvironment(final RaldaNorLoggerManager manager,
                                final Properties environment,
                                final CacheManager cacheManager) {
        // All three collaborators are checked up front so that a missing one fails here, not on a
        // later scriptlet call.
        if (manager == null) {
            throw new IllegalArgumentException("Null logger manager");
        }
        if (environment == null) {
            throw new IllegalArgumentException("Null environment");
        }
        if (cacheManager == null) {
            throw new IllegalArgumentException("Null cache manager");
        }

        this.loggerManager = manager;
        this.environment = environment;
        this.cacheManager = cacheManager;

        // The performance object is looked up once per environment, unlike the scheduler, spooler
        // repository and session manager, which are looked up on every call.
        this.performance = Utils.locate(Performance.class);

        this.configuration = new Configuration();
    }

    /** {@inheritDoc} */
    @Override
    public String expand(final String value) {
        return Utils.expand(value, getEnvironment());
    }

    /** {@inheritDoc} */
    @Override
    public Log getLog(final String category) {
        return this.loggerManager.getLog(category);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Object> getSessionMap() {
        // The map lives in the cache under SESSION_MAP. It is created on first use, and later
        // calls return that same instance for as long as the cache holds it.
        final Cache cache = this.cacheManager.get();
        @SuppressWarnings("unchecked")
        Map<String, Object> sessionMap = (Map<String, Object>) cache.get(DefaultScriptletEnvironment.SESSION_MAP);
        if (sessionMap == null) {
            sessionMap = new HashMap<>();
            cache.add(DefaultScriptletEnvironment.SESSION_MAP, sessionMap);
        }
        return sessionMap;
    }

    /** {@inheritDoc} */
    @Override
    public Properties getEnvironment() {
        return this.environment;
    }

    /** {@inheritDoc} */
    @Override
    public Node getLicenseStatus() {
        final LicenseManager manager = Utils.locate(LicenseManager.class);
        // Returns only the root element of the status document, not the document itself.
        return manager.getStatus().getDocumentElement();
    }

    /** {@inheritDoc} */
    @Override
    public Node getAclStatus() {
        return getAuthorizationManager().getAclStatus();
    }

    /**
     * Looked up on every call, both here and for each ACL check in checkAuth.
     */
    AuthorizationManager getAuthorizationManager() {
        return Utils.locate(AuthorizationManager.class);
    }

    /** {@inheritDoc} */
    @Override
    public Node execute(final String uri, final Map<String, ?> parameters) {
    	// A null SDF is passed on to the caller factory as is.
    	return execute(null, uri, parameters);
    }


    /** {@inheritDoc} */
    @Override
    public Node execute(final String sdf, final String uri, final Map<String, ?> parameters) {
    	
        final ServiceCaller caller = ServiceCallerFactory.newCaller(sdf, uri);
        
        // Make sure the HTTP status is not changed
        // by the called service
        final HttpServletResponse origResponse = ContextUtils.getContext().getResponse();
        // Only setStatus is swallowed, so a called service cannot change the HTTP status seen by
        // the outer request. All other response calls still reach the original response.
        final HttpServletResponse wrappedResponse = new HttpServletResponseWrapper(origResponse) {
        	@Override
        	public void setStatus(final int sc) {
        		// Do nothing
        	}
        	
        	@Override
        	public void setStatus(final int sc, final String sm) {
        		// Do nothing
        	}
        };
        
        // The wrapper is installed only for the duration of the call, and the original response is
        // put back before the output is returned.
        ContextUtils.getContext().setResponse(wrappedResponse);
        final Node output;
        try {
            output = findOutput(caller.execute(Utils.convertValuesToStringArray(parameters)).getResult());
        } finally {
            ContextUtils.getContext().setResponse(origResponse);
        }
        
        return output;

    }
    
    /** {@inheritDoc} */
    @Override
    public Node executeAsUser(final String username, final String sdf, final String uri, final Map<String, ?> parameters) {
    	// A blank username yields an EF error node rather than an exception, even though the
    	// interface declares UnauthorizedOperationException.
    	if (StringUtils.isBlank(username)) {
    		getLog().error(String.format("Attempt to execute service: %s as user: %s",
    				                      uri, username));
			return getErrorNode("The provided username is null or empty.");
    	}
    	
    	// Check whether the current user is authorized to run
    	// the service as a different user
    	final User currentUser = getCurrentUser();
    	// Running as oneself needs no extra authorization. Only a different username triggers the
    	// execute-as-user check.
    	if (!currentUser.getUsername().equals(username)) {
    		try {
				checkExecuteAsUserAuthorization(currentUser);
			} catch (UnauthorizedOperationException e) {
				// Refusal is logged and returned as an error node, so callers must inspect the
				// node rather than catch an exception.
				getLog().error(String.format("Attempt to execute service: %s as user: %s",
						                      uri, username), e);
				return getErrorNode(String.format("User: %s is not authorized to run services as a different user.",
						                           currentUser));
			}
    	}
    	
        // Unlike execute, this path does not wrap the response, so the called service's setStatus
        // calls reach the real response.
        final ServiceCaller caller = createCaller(username, sdf, uri);
        final Node result = caller.execute(Utils.convertValuesToStringArray(parameters)).getResult();
        return findOutput(result);
    }
    
    /**
     * Returns an EF error node for the provided message.
     *
     * @param msg the error message.
     *
     * @return the Node associated to the error message.
     */
    Node getErrorNode(final String msg) {
    	return new EFErrorException("Error on service execution", msg).toEFError();
    }
    
    /**
     * Checks whether a user is authorized to run services as a different
     * user.
     * @param user the user to be checked.
     * @throws UnauthorizedOperationException if the given user is not
     * authorized.
     */
    void checkExecuteAsUserAuthorization(final User user)
    		throws UnauthorizedOperationException {
    	AuthorizationChecks.checkExecuteAsUserAuthorization(user);
    }
    
    /**
     * Creates a ServiceCaller for the given service specified by
     * its parameters.
     * 
     * @param username the name of the user running the service.
     * @param sdf the service definition file where the service is defined.
     * @param uri the service URI.
     * 
     * @return the created ServiceCaller.
     */
    ServiceCaller createCaller(final String username, final String sdf, final String uri) {
    	return ServiceCallerFactory.newCaller(username, sdf, uri);
    }

    /**
     * Extracts the single output element from a Node. If the element
     * contains a &lt;ef:output&gt; that is returned, if it is an element
     * without one it is returned as it is, otherwise a new element is
     * built and all children are added to it.
     * @param node the node to extract the single output element from.
     * @return the extracted element.
     */
    static Node findOutput(final Node node) {
        // A null result from the service passes through as null.
        if (node == null) {
            return null;
        }

        Node resultNode;

        final Document document = node.getOwnerDocument();
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // Searches all descendants in document order. When several ef:output elements exist,
            // only the first is kept.
            final NodeList children = ((Element) node).getElementsByTagName(DefaultScriptletEnvironment.EF_OUTPUT);
            if (children.getLength() > 0) {
                resultNode = children.item(0);
                // Moves the found element into the place of the given node. This requires the node
                // to be a direct child of its owner document, otherwise DOM raises NOT_FOUND_ERR.
                document.replaceChild(resultNode, node);
            } else {
                resultNode = node;
            }
        } else if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            // Appending to the document needs a document with no element root yet, since DOM
            // allows only one document element.
            resultNode = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", DefaultScriptletEnvironment.EF_OUTPUT);
            document.appendChild(resultNode);
            final NodeList childNodes = node.getChildNodes();
            // childNodes is live, and appending item(0) moves it out of the fragment. The length
            // therefore drops by one on each pass, and the loop ends when the fragment is empty.
            // For example, 3 children take 3 passes, in their original order.
            while (childNodes.getLength() > 0) {
                resultNode.appendChild(childNodes.item(0));
            }
        } else {
            // Text, attribute and other node types are rejected, not converted.
            throw new IllegalArgumentException("Invalid node type (" + node.getNodeType() + ") is neither Element nor Fragment.");
        }

        return resultNode;
    }

    /** {@inheritDoc} */
    @Override
    public TriggerDetails schedule(final String uri, final Map<String, ?> parameters, final Trigger trigger) {
    	return schedule(null, uri, parameters, trigger);
    }

    /** {@inheritDoc} */
    @Override
    public TriggerDetails schedule(final String sdf, final String uri, final Map<String, ?> parameters, final Trigger trigger) {
        try {
            // The trigger is owned by the user in the current context.
            return scheduler().schedule(sdf, uri, Utils.convertValuesToStringArray(parameters),
            		                    ContextUtils.getContext().getUser(), trigger);
        } catch (final Exception e) {
            getLog().error(String.format("Unable to schedule service uri: %s, sdf: %s, trigger: %s", uri, sdf, trigger), e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public TriggerDetails getTrigger(final String id, final String group) {
        try {
            // The two-argument form never addresses system triggers.
            return scheduler().getTrigger(id, group, false);
        } catch (final UnauthorizedOperationException e) {
            getLog().error(String.format("Cannot retrieve the requested trigger: %s.%s", group, id), e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public TriggerDetails getTrigger(final String id, final String group, final boolean isSystem) {
        try {
            return scheduler().getTrigger(id, group, isSystem);
        } catch (final UnauthorizedOperationException e) {
            getLog().error(String.format("Cannot retrieve the requested system trigger: %s.%s", group, id), e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<TriggerDetails> getTriggers() {
        // Includes both trigger types visible to the current user. The returned view cannot be
        // modified.
        return Collections.unmodifiableList(scheduler().getTriggers(ContextUtils.getContext().getUser(), ServiceScheduler.TriggerTypeFilter.BOTH));
    }

    private static ServiceScheduler scheduler() {
        return Utils.locate(ServiceScheduler.class);
    }

    private static SpoolerRepository spoolerRepository() {
        return Utils.locate(SpoolerRepository.class);
    }

    private static RaldaNorSessionManager sessionManager() {
        return Utils.locate(RaldaNorSessionManager.class);
    }

    private Log getLog() {
        // The log category follows the runtime class, so a subclass logs under its own name.
        return LogFactory.getLog(getClass());
    }

    User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }

    /** {@inheritDoc} */
    @Override
    public SpoolerDetails getSpooler(final String uri) {
        // Returns null both for an unknown URI and for a spooler the current user may not read.
        // Only the latter is logged.
        final Spooler spooler = spoolerRepository().getSpooler(uri);
        if (spooler != null) {
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpooler(getCurrentUser(), spooler);
                return SpoolerDetailsFactory.newSpoolerDetails(spooler);
            } catch (final UnauthorizedOperationException e) {
                getLog().error("Cannot retrieve the requested spooler (" + uri + ")", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInteractiveSessionSpooler(final String dir) {
        final SpoolerDetails spooler = getSpooler("spooler://" + dir);
        return spooler != null && isInteractiveSessionSpooler(spooler);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInteractiveSessionSpooler(final SpoolerDetails spooler) {
        return SpoolerDetails.TYPE_SESSION.equals(spooler.getType());
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> queryAllInteractiveSessionsSpoolers() {
        return queryAllSpoolers(this::isInteractiveSessionSpooler);
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> getSpoolers() {
        // Hidden spoolers are left out here but not by queryAllSpoolers or querySpoolers.
        return spoolerRepository().getSpoolers(getCurrentUser()).stream()
            .filter(spooler -> !spooler.isHidden())
            .map(SpoolerDetailsFactory::newSpoolerDetails)
            .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> queryAllSpoolers(final Predicate<SpoolerDetails> predicate) {
        // The accessibility test comes first in and(), so the scriptlet's predicate is evaluated
        // only on spoolers the user can access.
        final List<Spooler> spoolers = spoolerRepository()
            .querySpoolers(SpoolerPredicates.isAccessibleBy(getCurrentUser())
                           .and(new PredicateWrapper(predicate)));
        // Unlike getSpoolers, the returned list can be modified by the caller.
        return spoolers.stream().map(SpoolerDetailsFactory::newSpoolerDetails).collect(Collectors.toList());
    }

    /** {@inheritDoc} */
    @Override
    public List<SpoolerDetails> querySpoolers(final Predicate<SpoolerDetails> predicate) {
        final List<Spooler> spoolers = spoolerRepository()
            .querySpoolers(getCurrentUser(), new PredicateWrapper(predicate));
        return spoolers.stream()
            .map(SpoolerDetailsFactory::newSpoolerDetails)
            .collect(Collectors.toList());
    }

    /** {@inheritDoc} */
    @Override
    public ServiceDetails getService(final String sdf, final String uri) {
        // No execute authorization is checked here, unlike getServices.
        final ServiceInfo serviceInfo = Utils.locate(ServiceDefinitionStore.class).getService(sdf, uri);
        if (serviceInfo != null) {
            return new ServiceDetails(serviceInfo);
        } else {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<ServiceDetails> getServices(final String sdf) {
        final List<ServiceInfo> servicesInfoList = Utils.locate(ServiceDefinitionStore.class).getServices(sdf);
        final List<ServiceDetails> servicesDetailsList = new ArrayList<>();

        if (!servicesInfoList.isEmpty()) {
            for (ServiceInfo serviceInfo : servicesInfoList) {
                // Null entries are skipped. Services the user may not execute are left out and
                // logged only at debug level.
                if (serviceInfo != null) {
                    final User user = getCurrentUser();
					try {
						AuthorizationChecks.checkExecuteAuthorizationOnService(user, serviceInfo);
				        servicesDetailsList.add(new ServiceDetails(serviceInfo));
					} catch (final UnauthorizedOperationException e) {
	                    getLog().debug(String.format("User: %s not authorized to execute service: %s",
	                    		                     user.getUsername(), serviceInfo.getServiceId()));
					}
                }
            }
        }

        return Collections.unmodifiableList(servicesDetailsList);
    }

    /** {@inheritDoc} */
    @Override
    public boolean checkSDF(final String sdf) {
        try {
            // Only a parse failure maps to false. Any other exception from the store propagates.
            Utils.locate(ServiceDefinitionStore.class).parseSDF(sdf);
            return true;
        } catch (final SdfParsingException spe) {
            getLog().debug("Failed to load SDF: " + sdf, spe);
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public ResponseProperties getResponseProperties() {
        return ContextUtils.getContext().getResponseProperties();
    }

    /** {@inheritDoc} */
    @Override
    public SessionDetailsList getSessions() {
		try {
			// Requires admin "read". A non-admin gets an empty list rather than an error.
			AuthorizationChecks.checkAdminAuthorization(getCurrentUser(), "read");
			return sessionManager().getSessionList();
		} catch (final UnauthorizedOperationException exc) {
            getLog().debug(String.format("User: %s is not authorized to access to EF sessions.",
            		                     getCurrentUser()));
            return new SessionDetailsList();
		}
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean invalidateSession(final String sessionId) {
		try {
			// Requires admin "write". A non-admin gets false, the same result as a failed
			// invalidation.
			AuthorizationChecks.checkAdminAuthorization(getCurrentUser(), "write");
			return sessionManager().invalidate(sessionId);
		} catch (final UnauthorizedOperationException exc) {
            getLog().debug(String.format("User: %s is not authorized to invalidate EF sessions.",
            		                     getCurrentUser()));
            return false;
		}
    }
    
    /** {@inheritDoc} */
	@Override
	public Performance getPerformance() {
		return this.performance;
	}
    
    /** {@inheritDoc} */
    @Override
	public Configuration getConfiguration() {
		return this.configuration;
	}
    
    /** {@inheritDoc} */
    @Override
	public void loadConf(final File confFile, final LoadMode mode)
			throws IOException {
    	if (confFile == null) {
    		throw new IllegalArgumentException("Invalid null configuration file passed.");
    	}
    	
    	// A missing or unreadable file raises FileNotFoundException from here. The stream is
    	// closed even when loading fails.
    	try (FileInputStream stream = new FileInputStream(confFile)) {
    		final Properties newProps = new Properties();
    		newProps.load(stream);
    		loadProperties(newProps, mode);
    	}
	}
    
    /**
     * Loads in memory, in the environment used by this scriptlet
     * scope, the properties of the given object that have a valid
     * name. Properties already present in the environment are
     * overwritten only in OVERWRITE mode.
     * <p>
     * Values in the sample properties that contains placeholder
     * referring to values in the environment are expanded (e.g.: if
     * EF_HOME=/opt/raldanor, then EF_HOME_LIB=${EF_HOME}/lib, when
     * saved to the environment, the property EF_HOME_LIB is saved
     * with value /opt/raldanor/lib).
     *
     *
     * @param newProps the new properties to load.
     * @param mode the way to handle possible clashes between the
     * given properties to load and properties already loaded into
     * the environment
     */
    private void loadProperties(final Properties newProps, final LoadMode mode) {
        // Working copy of the current environment merged with the accepted new values. The
        // environment itself is not changed until every name has been decided.
        final ExpandingProperties allProps = new ExpandingProperties();
        allProps.putAll(getEnvironment());

        // hold the list of the properties loaded from the input properties
        final List<String> newPropNames = new ArrayList<>();
        for (final String propName : newProps.stringPropertyNames()) {
            // Names that fail validation are dropped without notice. In NONE mode the check is
            // against the environment as it stood before this load.
            if (Utils.isValidPropertyName(propName) &&
            	(mode == LoadMode.OVERWRITE || !getEnvironment().containsKey(propName))) {
                allProps.setProperty(propName, newProps.getProperty(propName));
                newPropNames.add(propName);
            }
        }

        // put the properties in the configuration
        for (final String propName : newPropNames) {
            // Values are read back through allProps rather than newProps, so any expansion sees
            // both the old environment and the other accepted values. For example, with A=1
            // already set and new A=2, B=${A}/x: NONE keeps A=1 and gives B=1/x, while OVERWRITE
            // gives A=2 and B=2/x.
            getEnvironment().setProperty(propName, allProps.getProperty(propName));
        }
    }

    /** {@inheritDoc} */
    @Override
	public void loadPluginConf(final String pluginName, final LoadMode mode) {
		// Follows the same validation, mode and expansion rules as loadConf.
		loadProperties(new PluginConf(pluginName).getProperties(), mode);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean checkAuthorization(final String username, final String acl, final AclAction action) {
		return checkAuthorization(username, acl, action, AclPriority.deny);
	}

	/** {@inheritDoc} */
	@Override
	public boolean checkAuthorization(final String username, final String acl, final AclAction action, final AclPriority priority) {
		// Null or void arguments are rejected with an exception, not answered with false.
		if (Utils.isVoid(username) || Utils.isVoid(acl) || action == null) {
			throw new IllegalArgumentException("Invalid null or empty argument");
		}
		
		boolean result;
		switch (action) {
		// "all" holds only if read, write and execute all pass. The && stops at the first refusal,
		// so later actions are then not checked.
		case all:
			result = checkAuth(username, acl, AclAction.read, priority);
			result = result && checkAuth(username, acl, AclAction.write, priority);
			result = result && checkAuth(username, acl, AclAction.execute, priority);
			break;

		case read:
		case write:
		case execute:
			result = checkAuth(username, acl, action, priority);
			break;
			
		// Any constant not listed above is reported as unauthorized.
		default:
			// default (non supported action)
			result = false;
			break;
		}
		
		return result;
	}
	
	/**
	 * Checks whether the user has the given action authorization or
	 * not.
	 * 
	 * @param username the name of the user to be checked.
	 * @param acl the acl to check.
	 * @param action the action to be checked.
	 * @param priority the priority the acl is evaluated with.
	 * 
	 * @return true if the user has the given action authorization
	 * on the acl, false otherwise.
	 */
	private boolean checkAuth(final String username,
			                  final String acl,
			                  final AclAction action,
			                  final AclPriority priority) {
		// The action reaches the ACL check by its constant name, e.g. "read".
		if (priority == AclPriority.deny) {
			return AuthorizationChecks.checkAuthorization(username, acl, action.toString(),
					                                      getAuthorizationManager());
		}
		return getAuthorizationManager().check(new ApplyACLInfo(acl, "simple", priority.name()), username, action.toString());
	}
	
    /** {@inheritDoc} */
	@Override
	public Token createToken(final Properties env) {
		// A new token is built on every call.
		return new Token(env);
	}
}
