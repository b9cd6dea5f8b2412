package com.raldanor.server.authorization;

import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.MapCache;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.Authority;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.messagebus.Message;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.messagebus.MessageReceiver;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.server.SynthesizedHttpServletResponse;
import com.raldanor.server.authorization.cookie.CookieAuthority;
import com.raldanor.server.authorization.cookie.CookieManager;
import com.raldanor.server.authorization.os.FlexibleAuthority;
import com.raldanor.server.sessions.HttpSessionChangeMessage;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;

/**
 * <p>
 * Implements server-wise (web server) authentication and authorization.
 * 
 */
public final class CentralAuthority implements AuthenticationManager {

	/**
	 * Path to the system service definition file. Together with EF_LOGOUT_URI, it is used to run
	 * the logout service when a session is destroyed.
	 */
	public static final String SYSTEM_SDF = Utils.getEfRoot() + File.separator + "WEBAPP" + File.separator
			+ "lib" + File.separator + "xml" + File.separator + "com.raldanor.system.xml";

	public static final String EF_LOGOUT_URI = "//com.raldanor.system/logout";

	// base package for authorization classes
	private static final String PACKAGE_PREFIX = "com.raldanor.server.authorization";

	/**
	 * Prefix for request attributes that cache one AuthorizationService per authority, for example
	 * "CentralAuthority.AuthorizationService.<authority>". The cache lives only as long as the
	 * current request.
	 */
	private static final String AUTH_SERVICE_ATTR_PREFIX = CentralAuthority.class.getSimpleName() + 
			".AuthorizationService" + ".";

	// service definition store (for private sdf's)
	private final ServiceDefinitionStore store;

	// service executor (needed for the specific authentication)
	private final ServiceExecutor executor;

	// authority mapping, for each authority there's one service for credentials checking
	private final Map<String,Authority> authorities = new HashMap<String,Authority>();

	// any service will always be authorized
	private final AuthorizationService yesService = new YesService();


	/**
	 * Creates an instance of the central authority.
	 * 
	 * @param store the service definition store
	 * @param executor the service executor
	 * @param messageBus the component messagebus
	 */
	public CentralAuthority(ServiceDefinitionStore store, ServiceExecutor executor, MessageBus messageBus) {
		this.store    = store;
		this.executor = executor;

		// register for session destroy
		MessageReceiver receiver = new MessageReceiver () {

			@Override
			public void receive(Message message) {
				// The cast relies on this receiver being registered only for
				// HttpSessionChangeMessage.
				HttpSessionChangeMessage msg = (HttpSessionChangeMessage) message;
				if (CentralAuthority.this.getLog().isDebugEnabled()) {
					CentralAuthority.this.getLog().debug("received message (" + msg + ")");
				}
				HttpSession session = msg.getSession();
				// call the logout service
				if (msg.getChangeType() == HttpSessionChangeMessage.ChangeType.DESTROYED) {
					try {
						final User user = (User) session.getAttribute("user");
						// Logout is skipped when the session has no user, the user has an empty
						// username, or the session is flagged as already logged out. This keeps
						// the logout service from running twice.
						Boolean logoutAlreadyPerformed = (Boolean) session.getAttribute("LOGOUT_ALREADY_PERFORMED");
						if (user != null && !Utils.isVoid(user.getUsername()) && !BooleanUtils.isTrue(logoutAlreadyPerformed)) {
							CentralAuthority.this.getLog().debug("Session of user (" + user.getUsername() + ") expired, calling logout service");
							// No real HTTP request exists when a session expires, so the logout
							// service gets a synthesized request and response. The context and
							// cache must be in place before the service runs.
							HttpServletRequest request = this.setupHttpServletRequest(session, SYSTEM_SDF, EF_LOGOUT_URI);
							this.setupExecutionContext(user, request);
							this.setupCacheManager(session);
							try {
								// The finally block clears the thread context so this user's data
								// does not stay attached to the message bus thread.
								ServiceCallerFactory.newCaller(SYSTEM_SDF, EF_LOGOUT_URI).execute(new HashMap<>());
							}
							finally {
								ContextUtils.clear();
							}
							CentralAuthority.this.getLog().debug("Session of user (" + user.getUsername() + ") expired, logout service has been executed");
						}
					}
					catch (Throwable t) {
						// Catching Throwable keeps a failing logout from propagating into the
						// message bus delivery.
						CentralAuthority.this.getLog().error("Error during session invalidation", t);
					}
				}
			}
			
			private HttpServletRequest setupHttpServletRequest(final HttpSession session, final String sdfPath, final String serviceUri) {
				SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(session, sdfPath);
				request.setParameter("_uri", serviceUri);
				// This flag lets the logout service tell a session timeout apart from an explicit
				// logout.
				request.setParameter("EF_LOGOUT_ON_SESSION_TIMEOUT", "true");
				return request;
			}
			
			void setupCacheManager(HttpSession session) {
				// Reuses the session's cache. If the session has none, a new MapCache is created
				// and stored so later requests see the same one.
				Cache cache = (Cache) session.getAttribute("com.raldanor.server.filter.RaldaNorCacheFilter.CACHE");
				if(cache == null) {
					cache = new MapCache();
					session.setAttribute("com.raldanor.server.filter.RaldaNorCacheFilter.CACHE", cache);
				}
				CacheManager manager = Utils.<CacheManager> locate(CacheManager.class);
				manager.set(cache);
			}

			private void setupExecutionContext(User user, HttpServletRequest request) {
				ContextUtils.getContext().setUser(user);
				ContextUtils.getContext().setRequest(request);
				ContextUtils.getContext().setResponse(new SynthesizedHttpServletResponse());
				ContextUtils.getContext().setScheduledContext(true);
				ContextUtils.getContext().setCallingPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
				ContextUtils.getContext().setPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
				ContextUtils.getContext().setResponseProperties(new ResponseProperties());
			}
			

		};
		
		messageBus.registerReceiver(HttpSessionChangeMessage.class, receiver);

	}


	//--------------------------------------------------------------------------
	// class AuthenticationManager
	//--------------------------------------------------------------------------

	@Override
	public AuthorizationService authenticate(String uri,
			HttpServletRequest    request,
			HttpServletResponse   response, 
			String                authorityList) {
		AuthorizationService authorizationService;
		// Only the first authority in the list decides how to authenticate. A void or comma-only
		// list yields a NoService.
		String authority = this.getFirstAuthority(authorityList);
		if (!Utils.isVoid(authority)) {
			if (this.getLog().isDebugEnabled()) {
				this.getLog().debug(String.format("Found main authority (%s) for service (%s)", authority, uri));
			}

			boolean authenticationDone = false;
			User user = ServerUtils.getUserFrom(request);
			if (!user.isAuthenticated(authority)) {
				// not authenticated: authenticate
				if (this.hasAuthorizationService(request, authority)) {
					authorizationService = this.getAuthorizationService(request,authority);
				}
				else {
					authorizationService = this.doAuthenticate(uri, request, response, authority);
					authenticationDone = true;
				}
			} 
			else if (this.userRequiresRelogin(user, request, authority)) {
				// re-authenticate
				this.releaseAuthenticationFor(user, request, authority);
				authorizationService = this.doAuthenticate(uri, request, response, authority);
				authenticationDone = true;
			} 
			else {
				// already authenticated and no re-login required: continue
				this.getLog().debug(String.format("User is already authenticated for authority (%s)", authorityList));
				authorizationService = this.yesService;
			}

			// after authentication is properly done
			if (authenticationDone) {
				// Binding and release happen only after a fresh authentication, never when a
				// stored result was reused or the yes service was returned.
				if (authorizationService.isAuthorized()) {
					// the attached user needs to be bound to the correct authorities
					this.bindUserToSession(request, authorityList, authorizationService);
				}
				else {
					this.releaseAuthenticationFor(user, request, authority);
				}
			}

		}
		else {
			authorizationService = new NoService("", "No authority defined","CentralAuthority.authenticate");
		}
		return authorizationService;
	}


	private AuthorizationService doAuthenticate(String uri,
			HttpServletRequest  request,
			HttpServletResponse response,
			String              authority) {


		AuthorizationService authService;


		// If the request carries a login cookie, login the user using the cookie;
		// otherwise, login the user using the authority.
		if (isCookieAuthentication(request)) {
			// Cookie logins go straight to CookieAuthority and bypass the account locker.
			CookieAuthority cookieAuth = new CookieAuthority(authority);
			authService = cookieAuth.authorize(uri, request, response);
		} 
		else {
			// This Authority is used to perform the authorization
			authService = this.executeAuthentication(uri, request, response, authority);
			// This Cookie is created if requested and the user is authorized
			if(requiresLoginCookie(request) && authService.isAuthorized()) {
				// A login cookie is created only when the request asks with _login_cookie=true and
				// authorization succeeded.
				CookieManager.createCookie(authService.getUser(), request.getHeader("User-Agent"),response);
			}
		}

		// The result is stored even when authorization failed, so repeated calls within the same
		// request return the same outcome.
		this.setAuthorizationService(request, authority, authService);

		return authService;
	}

	/**
	 * Use the specific authority plugin to authorize the user.
	 * 
	 * @param uri the service invocated
	 * @param request the http request
	 * @param response the http response
	 * @param authority the authority
	 * @return an {@link AuthorizationService} instance
	 */
	private AuthorizationService executeAuthentication(String              uri, 
			HttpServletRequest  request, 
			HttpServletResponse response,
			String              authority) {
		final AuthorizationService authorizationService;

		final AccountLocker accountLocker = this.getAccountLocker();
		final Authority auth = this.createAuthorityFor(request, authority);
		// The username comes from the authority before any credentials are checked, so a locked
		// account is refused without calling the authority.
		final String username = auth.getUsername(request);

		// If account is locked, don't even try to authenticate
		if (accountLocker.isLocked(username)) {
			String msg = "Authentication error: the account has been locked.";
			// A refused attempt on a locked account is not recorded as a failure, so the lock is
			// not extended.
			authorizationService = new NoService(authority, msg,"");
		} 
		else {
			// let the authority perform the authentication itself
			authorizationService = auth.authorize(uri, request, response);

			if(authorizationService.isAuthorized()) {
				// A successful login clears the whole failure history for the username.
				accountLocker.resetFailedLogins(username);
			} 
			else {
				accountLocker.recordFailedLogin(username);
			}
		}
		return authorizationService;
	}

	private AccountLocker getAccountLocker() {
		return Utils.<AccountLocker> locate(AccountLocker.class);
	}
	
	private void setAuthorizationService(HttpServletRequest request, String authority, AuthorizationService authService) {
		request.setAttribute(AUTH_SERVICE_ATTR_PREFIX + authority, authService);
	}
	
	private boolean hasAuthorizationService(HttpServletRequest request, String authority) {
		return this.getAuthorizationService(request, authority) != null;
	}
	
	private AuthorizationService getAuthorizationService(HttpServletRequest request, String authority) {
		return (AuthorizationService) request.getAttribute(AUTH_SERVICE_ATTR_PREFIX + authority);
	}
	
	private boolean requiresLoginCookie(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getParameter("_login_cookie"));
	}

	/**
	 * Whether or not there is an EF login cookie in the request.
	 * 
	 * @param request the http request
	 * @return true if there is an EF login cookie, false otherwise
	 */
	private boolean isCookieAuthentication(HttpServletRequest request) {

		// Cookie login is considered only when CookieManager.getCookieConfig() returns a positive
		// value.
		if(CookieManager.getCookieConfig() > 0) {
			final Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					// Any cookie with this name selects cookie authentication, whatever its value.
					if ("EFLoginCookie".equals(cookie.getName())) {
						return true;
					}
				}
			}
		}

		return false;
	}



	/**
	 * Sets the proper user and user identities into the session.
	 * 
	 * @param request the http request
	 * @param auth the authority list
	 * @param authService the {@link AuthorizationService} currently used
	 */
	private void bindUserToSession(HttpServletRequest request,
			String              auth,
			AuthorizationService     authService) {
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
		
		// The session is renewed when it has no user or the user has no bindings, so a fresh login
		// gets a new session while keeping its attributes.
		if (user == null || user.hasNoBindings()) {
			session = this.renewSession(request, session);
		}

		// The user from the authorization service becomes the session user if there was none.
		// Otherwise the existing user takes over that identity and is rebound.
		if (user == null && authService.getUser() != null) {
			//user undefined but assigned by authorization check!
			user = authService.getUser();
			session.setAttribute("user",user);
			if(this.getLog().isDebugEnabled())
				this.getLog().debug("Authentication service set user (" + 
						user.getUsername() + ") - for authority (" + authService.name() + ")"); 
		}
		else if (authService.getUser() != null) {
			// authorized by AuthorizationService but still bound to another user?!?
			if(this.getLog().isDebugEnabled())
				this.getLog().debug("Authentication service reset user (" + 
						user.getUsername() + ") - to (" + authService.getUser().getUsername() + ") - for authority (" + authService.name() + ")"); 
			user.setUsername(authService.getUser().getUsername());
			user.setPassword(authService.getUser().getPassword());
			user.setDomain(authService.getUser().getDomain());
			user.setLoginName(authService.getUser().getLoginName());
			// re-bind with possibly new identity!
			user.rebind(auth);
		}

		// bind user with authority
		this.bindUserToAuthorities(auth, session, user);
	}
	
	/**
	 * Renews the given session keeping backup of the current session's attributes.
	 * 
	 * @param request The request to renew the session for
	 * @param currentSession The current session
	 * @return a new session
	 */
	private HttpSession renewSession(final HttpServletRequest request, final HttpSession currentSession) {
		
		// Attributes are copied first because invalidate() discards them.
		final Map<String, Object> oldSessionAttributes = new HashMap<String, Object>();
		final Enumeration<String> attributeNames = currentSession.getAttributeNames();
		
		// Preserve current attributes values
		while (attributeNames.hasMoreElements()) {
			final String attrName = attributeNames.nextElement();
			final Object attrValue = currentSession.getAttribute(attrName);
			oldSessionAttributes.put(attrName, attrValue);
		}
		
		// Destroy current session
		currentSession.invalidate();
		
		// Create a new session
		final HttpSession newSession = request.getSession(true);
		
		// Set old attribute values on the new session
		for (final Map.Entry<String, Object> attribute : oldSessionAttributes.entrySet()) {
			newSession.setAttribute(attribute.getKey(), attribute.getValue());
		}
		
		return newSession;
	}
	
	/**
	 * Bind the given user to the specified authorities.
	 * 
	 * @param authorityList the authority list
	 * @param session the current http session
	 * @param user the user to bind
	 */
	private void bindUserToAuthorities(String authorityList, HttpSession session, User user) {
		if (user != null) {
			final StringTokenizer st = new StringTokenizer(authorityList, ",");
			boolean first = true;
			String firstAuth = null;
			while (st.hasMoreTokens()) {
				String auth = st.nextToken();
				user.bind(auth.trim());
				if (first) {
					// Only the first token is stored, untrimmed, as the session's authority for
					// later use and logout.
					session.setAttribute("ServerUtils.authority", auth); // store authority name for later use (and logout)
					first = false;
					firstAuth = auth;
				}
				if (this.getLog().isDebugEnabled()) {
					this.getLog().debug(String.format("Bind user (%s) to authority (%s)", user.getUsername(), auth));
				}
			}
			
			/* select the first authority as the main authority. */
			user.use(firstAuth);
			if (this.getLog().isDebugEnabled()) {
				this.getLog().debug(String.format("User uses identity (%s) for authority (%s)", user.getUsername(), firstAuth));
			}
		} 
	}


	/* (non-Javadoc)
	 * @see com.raldanor.common.authorization.AuthenticationManager#releaseAuthenticationFor(javax.servlet.http.HttpServletRequest, java.lang.String)
	 */
	@Override
	public void releaseAuthenticationFor(HttpServletRequest request, String authority) {
		User user = ServerUtils.getUserFrom(request);
		this.releaseAuthenticationFor(user, request, authority);
	}

	private void releaseAuthenticationFor(User user, HttpServletRequest request, String authority) {
		user.unbind(authority);

		String registeredAuthority = (String) request.getSession().getAttribute("ServerUtils.authority");
		// The session attribute is removed only when it names the authority being released.
		if(authority.equals(registeredAuthority)) {
			request.getSession().removeAttribute("ServerUtils.authority");
		}

		this.getLog().debug(String.format("Released user auhentication for authority (%s)", authority));
	}


	@Override
	public boolean isAuthenticated(HttpServletRequest request, String authorityList) {
		// A void authority list means no authentication is required.
		if (Utils.isVoid(authorityList))
			return true;

		boolean authenticated = false;

		String authority = this.getFirstAuthority(authorityList);
		User user = ServerUtils.getUserFrom(request);
		final boolean userIsAuthenticated = user.isAuthenticated(authority);
		boolean userRequiresRelogin = false;

		if(userIsAuthenticated) { // User is authenticated
			userRequiresRelogin = this.userRequiresRelogin(user,request,authority);
			if(userRequiresRelogin) {
				this.getLog().info(String.format("User (%s) is re-authenticating for authority (%s)", user.getUsername(), authority));
			} else {
				this.getLog().debug(String.format("User is already authenticated for authority (%s)", authorityList));
			}
		} else { // user is not authenticated at all
			this.getLog().debug(String.format("User is not authenticated for authority (%s)", authorityList));
		}

		// User has already been authenticated and it doesn't need to re-authenticate
		if(userIsAuthenticated && ! userRequiresRelogin) {
			return true;	
		}			

		return authenticated;
	}


	/**
	 * Returns the first of the comma separated authority list.
	 * 
	 * @param authorityList the authority list
	 * @return the first authority
	 */
	private String getFirstAuthority(String authorityList) {
		// authority list is a comma separated list of authorities!
		final StringTokenizer tokenizer = new StringTokenizer(authorityList, ",");
		// Returns "" for an empty or comma-only list. For example, " a , b" gives "a".
		return tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim() : "";
	}



	/**
	 * Checks if the logged user must be changed, for the requested authority.
	 * 
	 * @param user the current user
	 * @param request the http request to check against
	 * @param authority the authority
	 * @return true if the user needs to re-authenticate, false otherwise
	 */
	boolean userRequiresRelogin(final User user,
			final HttpServletRequest request,
			final String authority) {
		String userLoginName;
		if (user != null) {
			// Side effect: switches the user's active identity to this authority before reading
			// the login name.
			user.use(authority);
			userLoginName = user.getLoginName();
		}
		else {
			userLoginName = null;
		}
		final String reqLoginName = request.getParameter("_username");
		if (this.getLog().isDebugEnabled()) {
			this.getLog().debug(String.format("Current user with login name (%s) for authority (%s), username found in HTTP request (%s)", userLoginName, authority, reqLoginName));
		}
		// No re-login is needed when the user has a login name and the request either carries no
		// _username or carries the same name. A void user login name always forces a re-login.
		if (!Utils.isVoid(userLoginName) && (Utils.isVoid(reqLoginName) || reqLoginName.equals(userLoginName))) {
			return false;
		}
		return true;
	}


	/**
	 * <p>
	 * Creates an authority class.
	 * </p>
	 * 
	 * @param request the http request
	 * @param authority the authority id
	 * @return a new Authority instance
	 */
	private synchronized Authority createAuthorityFor(
			HttpServletRequest request,
			String              authority) {
		// The method is synchronized because this HashMap is shared by all requests and filled
		// lazily.
		Authority auth = authorities.get(authority);
		if (auth == null) {
			// CACHE MISS, CREATE AUTHORITY
			try {
				// Naming convention: authority "os" maps to
				// com.raldanor.server.authorization.os.Authority, which needs a (Log,
				// ServiceDefinitionStore, ServiceExecutor) constructor.
				String className = PACKAGE_PREFIX + "." + authority + "." + "Authority";
				Class<Authority> clazz = loadAuthorityClass(className);
				Constructor<Authority> constructor = clazz.getConstructor(Log.class, ServiceDefinitionStore.class, ServiceExecutor.class);
				auth = constructor.newInstance(getLog().getLog(authority), store, executor);
			}
			catch (Exception e) {
				this.getLog().debug("unable to create Authority class", e);
			}

			// Any loading or construction failure falls back to FlexibleAuthority. The fallback is
			// cached too, so the lookup is not retried.
			if (auth == null) {
				auth = new FlexibleAuthority(getLog().getLog("os"), store, executor, authority);
			}

			authorities.put(authority, auth);
			if(this.getLog().isDebugEnabled())
				this.getLog().debug("authority (" + authority + ") is handled by class ("+auth+")");
		}
		return auth;
	}


	@SuppressWarnings("unchecked")
	private Class<Authority> loadAuthorityClass(String className) throws ClassNotFoundException {
		// A ClassNotFoundException here is ignored so the system class loader gets a second try.
		try {
			return (Class<Authority>) Class.forName(className);
		} catch (ClassNotFoundException e) {}
		// fall back to the system class loader
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		if (cl != null) {
			return (Class<Authority>) cl.loadClass(className);
		}
		throw new ClassNotFoundException(className);
	}


	/**
	 * The default class logger
	 * 
	 * @return the log
	 */
	private Log getLog() {
		return LogFactory.getLog(this.getClass());
	}

}
// END OF CLASS
