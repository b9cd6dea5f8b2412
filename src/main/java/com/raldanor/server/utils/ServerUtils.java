package com.raldanor.server.utils;

import com.raldanor.common.User;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.server.DownloadServlet;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * The server utility class (server side).
 */
public final class ServerUtils extends Utils {

	/**
	 * The authority attribute name.
	 */
	public static final String AUTHORITY = "ServerUtils.authority";

	/**
	 * The RaldaNor WebServices default Service UI Definition URL property.
	 */
	public static final String EF_WS_SDF_URL = "ef.ws.sdf.url";

	/**
	 * The request attribute indicating that the logout was already performed
	 * for this request
	 */
	public static final String LOGOUT_ALREADY_PERFORMED = "LOGOUT_ALREADY_PERFORMED";

	/**
	 * The service request parameter name.
	 */
	public static final String SERVICE = "_service";

	/**
	 * The URI request parameter name.
	 */
	public static final String URI = "_uri";

	/**
	 * The action id request parameter name.
	 */
	public static final String ACTIONID = "_actionid";

	/**
	 * The default welcome files (XML and HTML).
	 */
	private static final String[] DEFAULT_WELCOMES = { "index.xml",
			"index.html", "index.htm", "index.jsp" };

	/**
	 * The plug-in file name (internal usage only).
	 */
	private static final String PLUGIN_FILE = "ServerUtils.pluginFile";

	/**
	 * The configuration file name.
	 */
	private static final String EF_SERVER_CONF_FILE = "server.conf";

	/**
	 * Session timeout attribute name
	 */
	private static final String SESSIONTIMEOUT = "com.raldanor.server.utils.ServerUtils.SESSIONTIMEOUT";

	/**
	 * Session start time attribute name
	 */
	private static final String SESSIONSTARTTIME = "com.raldanor.server.utils.ServerUtils.SESSIONSTARTTIME";

	/**
	 * Threads using session attribute name
	 */
	private static final String SESSIONTHREADS = "com.raldanor.server.utils.ServerUtils.SESSIONTHREADS";

	/**
	 * The servlet context object.
	 */
	private static ServletContext servletContext;

	/**
	 * The service definition store.
	 */
	private static ServiceDefinitionStore serviceDefinitionStore;

	/**
	 * The context path
	 */
	private final String contextPath;

	/*
	 * RaldaNor root directory
	 */
	private static String raldanorROOT;

	/*
	 * Web application root directory
	 */
	private static String webappROOT;

	/**
	 * The plugins root directory
	 */
	private static String pluginROOT;

	private static volatile Source confSource;

	/**
	 * Default constructor
	 * @param contextPath The context path
	 */
	public ServerUtils(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * Setup the server utils class
	 * @param context The servlet context
	 */
	public void setup(ServletContext context) {
		setContext(context);		
	}

	/**
	 * Set the service definition store to use
	 * @param store The service definition store
	 */
	public void setServiceDefinitionStore(final ServiceDefinitionStore store) {
		serviceDefinitionStore = store;
	}

	/**
	 * Sets the servlet context to use
	 * @param context the servlet context
	 */
	public static void setContext(ServletContext context) {
		// These roots are static and shared by every instance, so the last context set wins; the
		// path methods below need this to have run first. The plug-in root is computed last, from
		// getEfRoot.
		servletContext = context;
		setWebappRoot();
		setRaldaNorRoot();
		setPluginRoot();
	}

	private static void setPluginRoot() {
		File root = new File(getEfRoot() + "/plugins");
		pluginROOT = IOUtils.asCanonicalFile(root).getAbsolutePath();
		if (getLog().isDebugEnabled()) {
			getLog().debug("pluginROOT (" + pluginROOT + ")");
		}		
	}

	/**
	 * Sets the RaldaNor root directory from the EF_ROOT property
	 */
	private static void setRaldaNorRoot() {
		String result = getProperty("EF_ROOT");
		File root = new File(result);
		raldanorROOT = IOUtils.asCanonicalFile(root).getAbsolutePath();
		if (getLog().isDebugEnabled()) {
			getLog().debug("raldanorROOT (" + raldanorROOT + ")");
		}
	}

	private static void setWebappRoot() {
		// Ends with the separator the container returns; getPluginPath strips this exact prefix.
		webappROOT = servletContext.getRealPath("/");
		if (getLog().isDebugEnabled()) {
			getLog().debug("webappROOT (" + webappROOT + ")");
		}
	}

	/**
	 * Check if the HTTP request with is related to plug-ins.
	 * 
	 * @param request the HTTP servlet request.
	 * @return true if the path is a plug-in related, false otherwise.
	 */
	public static boolean isPlugin(final HttpServletRequest request) {
		String realPath = getFileFromRequest(request);
		File file = new File(realPath);
		// True whenever the request resolves to an existing file, in the webapp or under the
		// plug-in root; an empty resolved path gives false.
		boolean isPlugin = file.exists();
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"path (" + realPath + ") is a plug-in? " + isPlugin);
		}
		return isPlugin;

	}

	/**
	 * Check if the HTTP request represents a service form.
	 * <p>
	 * The service form are generated starting from a service definition file.
	 * 
	 * @param request the HTTP servlet request.
	 * @return true if the request represents a service form, false otherwise.
	 */
	public static boolean isServiceForm(final HttpServletRequest request) {
		String service = request.getParameter(ServerUtils.SERVICE);
		return !isVoid(service);
	}

	/**
	 * Check if the HTTP request represents a service execution.
	 * <p>
	 * The service execution is generated by the generated service form.
	 * 
	 * @param request the HTTP servlet request.
	 * @return true if the request represents a service execution, false
	 *         otherwise.
	 */
	public static boolean isServiceExecution(final HttpServletRequest request) {
		String uri = request.getParameter(ServerUtils.URI);
		return !isVoid(uri);
	}

	/**
	 * Convert an HTTP request to a plug-in URI.
	 * 
	 * @param request the HTTP servlet request.
	 * @return the converted path information.
	 */
	public static PathInformation convertPath(final HttpServletRequest request) {
		String realPath = getRealPath(request);
		// The RaldaNor root is removed by length alone, so realPath must start with
		// raldanorROOT; a shorter path throws StringIndexOutOfBoundsException.
		String substring = realPath.substring(raldanorROOT.length());
		if (getLog().isDebugEnabled()) {
			getLog().debug("substring path (" + substring + ")");
		}

		if (!substring.startsWith(File.separator)) {
			substring = File.separator + substring;
		}

		boolean isWelcomeFile = false;
		boolean canBeIncluded = true;
		String welcomeFile = welcomeFile(realPath);

		if (!isVoid(welcomeFile)) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("welcome file hit (" + welcomeFile + ")");
			}
			isWelcomeFile = true;
			// A welcome hit rebuilds the path from the servlet path rather than the file system,
			// e.g. "/demo" and "index.xml" give "/demo/index.xml".
			substring = findPath(request);
			if (!substring.endsWith("/")) {
				substring += "/";
			}
			substring += welcomeFile;
		} else {
			// Non-welcome paths become relative to the webapp root, e.g. "/plugins/x/WEBAPP/a.xml"
			// becomes "../plugins/x/WEBAPP/a.xml", and can be included only if that resolves to an
			// existing regular file.
			substring = ".." + substring;
			File f = IOUtils.asCanonicalFile(new File(webappROOT, substring));
			canBeIncluded = f.exists() && f.isFile();
		}

		if (getLog().isDebugEnabled()) {
			getLog().debug("convertedPath (" + substring + ")");
		}

		PathInformation pathInformation = new PathInformation(substring,
				isWelcomeFile, canBeIncluded);

		return pathInformation;
	}

	/**
	 * Get the real path from an HTTP request.
	 * <p>
	 * The method checks if the request was already resolved to a plug-in file.
	 * 
	 * @param request the HTTP servlet request.
	 * @return the real path.
	 */
	private static String getRealPath(final HttpServletRequest request) {
		String realPath = "";

		/**
		 * Check if the file related to the current request was already computed
		 * during the use of the following function, in ServerUtils:
		 * 
		 * <pre>
		 * public static boolean isPlugin(HttpServletRequest request)
		 * </pre>
		 */
		File file = (File) request.getAttribute(PLUGIN_FILE);
		if (file != null) {
			realPath = file.getAbsolutePath();

		} else {
			realPath = getFileFromRequest(request);
		}

		return realPath;
	}

	/**
	 * Check if a file name related to a welcome file already exists in path.
	 * 
	 * @param realPath the real path.
	 * @return the welcome file name (empty string if any).
	 */
	public static String welcomeFile(final String realPath) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("checking welcome files under (" + realPath + ")");
		}

		String[] welcomes = getWelcomFiles();
		// The first existing name in list order wins; none gives "".
		for (String welcome : welcomes) {
			File welcomeFile = new File(realPath, welcome);
			if (welcomeFile.exists()) {
				return welcome;
			}

		}
		return "";
	}

	private static String[] getWelcomFiles() {
		// The container's welcome list, when published under this attribute, replaces the
		// defaults.
		String[] welcomes = (String[]) servletContext
				.getAttribute("org.apache.catalina.WELCOME_FILES");
		if (welcomes == null) {
			welcomes = DEFAULT_WELCOMES;

		}
		return welcomes;
	}

	/**
	 * Get the current user starting from an HTTP request.
	 * 
	 * @param request the HTTP servlet request.
	 * @return the current user.
	 */
	public static User getUserFrom(final HttpServletRequest request) {
		final String authority = (String) request.getSession()
				.getAttribute(ServerUtils.AUTHORITY);

		return getUserFrom(request, null, authority);
	}

	/**
	 * Get the current user starting from an HTTP request.
	 * 
	 * @param request the HTTP servlet request.
	 * @param agent the agent name.
	 * @return the current user.
	 */
	public static User getUserFrom(final HttpServletRequest request,
			final String agent) {
		return getUserFrom(request, agent, null);
	}

	/**
	 * Get the current user starting from an HTTP request.
	 * 
	 * @param request the HTTP servlet request.
	 * @param agent the agent name.
	 * @param authority the authority (e.g. http, sasl, pam, and so on).
	 * @return the current user.
	 */
	private static User getUserFrom(final HttpServletRequest request,
			final String agent, final String authority) {
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"agent (" + agent + "), authority (" + authority + ")");
		}

		// try with a session retrieved from the request
		HttpSession session = getSession(request);

		// search user from the session
		User user = getUserUsing(authority, session);
		// Any user already stored in the session ends the search above, even when authority is
		// void; the later fallbacks run only when the session holds no "user" attribute.
		if (user == null) {
			// try using AgentInfo and Session
			AgentInfo info = findAgentInfo(request, agent);
			user = getAgentInfoUser(agent, session, info);
			if (user == null) {
				user = getRemoteUser(request, session);
				if (user == null) {
					user = createEmptyUser(session);

				}
			}
		}
		return user;
	}

	private static User createEmptyUser(final HttpSession session) {
		User user;
		user = (User) session.getAttribute("user");
		if (user == null) {
			// The empty user is stored in the session, so later requests find it in getUserUsing
			// instead of reaching this point again.
			user = new User("", "", "");
			session.setAttribute("user", user);
			if (getLog().isDebugEnabled()) {
				getLog().debug("created empty user");

			}
		}
		return user;
	}

	private static User getRemoteUser(final HttpServletRequest request,
			final HttpSession session) {
		User user = null;

		// use container remote user (eventually)
		String userName = request.getRemoteUser();
		if (getLog().isDebugEnabled()) {
			getLog().debug("request.getRemoteUser() = (" + userName + ")");
		}

		if (!isVoid(userName)) {
			// Boolean.valueOf is true only for "true" in any case; a missing or other value
			// rejects a container-authenticated user with an Error, not an exception.
			boolean httpAuthAllowed = Boolean
					.valueOf(getProperty("EF_HTTP_AUTHENTICATION"));
			if (!httpAuthAllowed) {
				throw new Error(
						"YOU ARE NOT ALLOWED TO ACCESS THE COMPUTING PORTAL THROUGH HTTP AUTHENTICATION!");
			}
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"using remote user (" + userName + ")");
			}
			// An existing session user object is reused and its password and domain are cleared,
			// so other holders of that object see the remote identity too.
			user = (User) session.getAttribute("user");
			if (user != null) {
				user.setUsername(userName);
				user.setPassword("");
				user.setDomain("");
				if (getLog().isDebugEnabled()) {
					getLog().debug("reset user to remote user");

				}
			} else {
				user = new User(userName);
				session.setAttribute("user", user);
				if (getLog().isDebugEnabled()) {
					getLog().debug("added remote user to session");

				}
			}
			user.rebind("http");
			if (getLog().isDebugEnabled()) {
				getLog().debug("bound user to authority (" + "http" + ")");

			}

			// Storing "http" makes later calls in this session take the authority path in
			// getUserUsing.
			session.setAttribute(ServerUtils.AUTHORITY, "http");
			user.dump(getLog());
		}
		return user;
	}

	private static User getAgentInfoUser(final String agent,
			final HttpSession session, final AgentInfo info) {
		User user = null;

		if (info != null) {
			user = (User) session.getAttribute("user");
			if (user != null) {
				String currentAuthority = getAuthority(info, session);
				user.use(currentAuthority);
				session.setAttribute(ServerUtils.AUTHORITY, currentAuthority);
				if (getLog().isDebugEnabled()) {
					getLog().debug(
							"using agent (" + agent + ") and authority ("
									+ currentAuthority + ")");

				}
				user.dump(getLog());
			}
		}
		return user;
	}

	private static User getUserUsing(final String authority,
			final HttpSession session) {
		User user = (User) session.getAttribute("user");
		if (!isVoid(authority) && user != null) {
			user.use(authority);
			session.setAttribute(ServerUtils.AUTHORITY, authority);
			if (getLog().isDebugEnabled()) {
				getLog().debug("using authority (" + authority + ")");

			}
			user.dump(getLog());
		}
		return user;
	}

	private static AgentInfo findAgentInfo(final HttpServletRequest request,
			final String agent) {
		AgentInfo info;
		info = serviceDefinitionStore.getAgentInfo(agent);
		// The agent may be unknown only because its SDF was not loaded yet; the request file is
		// loaded once when it ends in ".xml" and the lookup is retried.
		if (info == null) {
			// service definition file not loaded yet
			String sdf = getFileFromRequest(request);
			if (!isVoid(sdf) && sdf.endsWith(".xml")) {
				serviceDefinitionStore.ensureSDF(sdf);
				info = serviceDefinitionStore.getAgentInfo(agent);
			}
		}
		return info;
	}

	/**
	 * Get the primary action info from a service UI Definition file URL.
	 * 
	 * @param serviceUri the service UI Definition file URL.
	 * @param actionId action id for selected action. Must always be specified if the service provides more than one action.
	 * @return the action information.
	 */
	public static ActionInfo getActionInfo(final String serviceUri, final String actionId) {
		ActionInfo ai = null;
		if (isVoid(serviceUri)) {
			return ai;
		}

		ServiceInfo si = serviceDefinitionStore.getService(serviceUri);

		if (si != null) {
			// A given actionId always wins; with no actionId an action is picked only when the
			// service has exactly one, otherwise null and a warning.
			if (actionId != null) {
				ai = si.getAction(actionId);
			} else if(si.getActionsSize() == 1){
	        	//It is safe to return the first action
				assert(si.actions().hasNext());
	        	ai = si.actions().next();
	        } 
			
			if (ai==null) {
				getLog().warn("actionId ("+actionId+") cannot identify the target action in service ("+serviceUri+")");
			}
		}

		return ai;
	}

	/**
	 * Get the current session from HTTP request or create a new one if it is
	 * null.
	 * 
	 * @param request the HTTP servlet request.
	 * @return the current session.
	 */
	private static HttpSession getSession(final HttpServletRequest request) {
		// Request details are dumped only when a new session must be created.
		HttpSession session = request.getSession(false);
		if (session == null) {
			// debug info...
			dumpRequest(request);
			// ...and create a new session
			session = request.getSession();
			if (getLog().isDebugEnabled()) {
				getLog().debug("created new HttpSession");

			}
		}
		return session;
	}

	/**
	 * Get the authority from the request and session.
	 * <p>
	 * The authority is taken from session.AUTHORITY; if not given in
	 * session.AUTHORITY it is taken from AgentInfo, otherwise http is used.
	 * 
	 * @param info the {@link AgentInfo} associated with the request.
	 * @param session the session associated with the request.
	 * @return the authority.
	 * 
	 */
	public static String getAuthority(final AgentInfo info,
			final HttpSession session) {
		// Precedence is session, then the SDF agent info, then "http"; the result is always
		// expanded.
		String authority = (String) session.getAttribute(ServerUtils.AUTHORITY);

		// get from info (that comes from SDF)
		if (isVoid(authority) && info != null) {
			authority = info.getAuthority();
            if (getLog().isDebugEnabled()) {
                getLog().debug("info authority ("+authority+")");
            } 
		}

		// if null in info, return http
		if (isVoid(authority)) {
			authority = "http";
            if (getLog().isDebugEnabled()) {
                getLog().debug("no authority found, using ("+authority+")");
            } 
		}

        if (getLog().isDebugEnabled()) {
            getLog().debug("authority ("+authority+")");
        } 
		return expand(authority);
	}

	/**
	 * Get the authority of a service.
	 * <p>
	 * The authority is taken from the service definition; if not given there
	 * it is taken from the AgentInfo of the service.
	 * 
	 * @param serviceSdf Url containing the service
	 * @param serviceUri URI of the Service
	 * @return the authority.
	 * 
	 */
	public static String getAuthority(final String serviceSdf,
			final String serviceUri) {
		String authority = "";
		ServiceInfo serviceInfo = serviceDefinitionStore.getService(serviceSdf,
				serviceUri);
		// The service and its agent must both be known here; with no authority on either, the
		// result is "" expanded.
		if (!Utils.isVoid(serviceInfo.getAuthority())) {
			authority = serviceInfo.getAuthority();
		} else {
			AgentInfo agentInfo = serviceDefinitionStore.getAgentInfo(serviceInfo.getAgentId());
			if (!Utils.isVoid(agentInfo.getAuthority())) {
				authority = agentInfo.getAuthority();
			}
		}
		return expand(authority);
	}

	/**
	 * Dump the content of the HTTP servlet request
	 * 
	 * @param request the HTTP servlet request.
	 */
	private static void dumpRequest(final HttpServletRequest request) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Dumping request information:");
			getLog().debug("    Remote User: " + request.getRemoteUser());
			getLog().debug(
					"    Remote Session ID: "
							+ request.getRequestedSessionId());

			dumpHeaders(request);
			dumpCookies(request);
		}
	}

	/**
	 * Dump the cookies in the HTTP servlet request
	 * 
	 * @param request the HTTP servlet request.
	 */
	private static void dumpCookies(final HttpServletRequest request) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("    Cookies:");
			Cookie[] cookies = request.getCookies();
			if (cookies == null || cookies.length == 0) {
				getLog().debug("        no cookies defined");
			} else {
				for (int i = 0; i < cookies.length; i++) {
					Cookie c = cookies[i];
					getLog().debug("        Cookie #" + (i + 1));
					getLog().debug("            Domain: " + c.getDomain());
					getLog().debug("            Name: " + c.getName());
					getLog().debug("            Path: " + c.getPath());
					// cookie values may carry session tokens
					getLog().debug("            Value: ***");
					getLog().debug("            Version: " + c.getVersion());
				}
			}
		}
	}

	/**
	 * Dump the headers in the HTTP servlet request
	 * 
	 * @param request the HTTP servlet request.
	 */
	private static void dumpHeaders(final HttpServletRequest request) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("    Headers:");
			Enumeration<String> headers = request.getHeaderNames();
			boolean found = false;
			while (headers.hasMoreElements()) {
				String key = headers.nextElement();
				String val = request.getHeader(key);
				// do not log credentials or session tokens
				if ("Authorization".equalsIgnoreCase(key)
						|| "Cookie".equalsIgnoreCase(key)) {
					val = "***";
				}
				getLog().debug("        key (" + key + ") == val (" + val + ")");
				found = true;
			}
			if (!found) {
				getLog().debug("        no headers defined");

			}
		}
	}

	public static StringBuffer getRootContextUrl(final HttpServletRequest request)
			throws MalformedURLException {
		final String reqUrl = request.getRequestURL().toString();
		final String rootContext = new StringBuilder()
				.append('/')
				.append(Utils.getRootContext())
				.toString();
		int idx = 0;
		int idxSS = -1;
		if (reqUrl.startsWith("http:") || reqUrl.startsWith("https:")) {
			idxSS = reqUrl.indexOf("://");
			idx = (idxSS >= 0 ? idxSS + 3 : idx);
		}
		idx = reqUrl.indexOf(rootContext, idx);
		// without a scheme the root context must be at the beginning
		if (idx >= 0 && ((idxSS >= 0) || (idx <= 0))) {
			final String resultUrl = reqUrl.substring(0, idx
					+ rootContext.length());
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"RaldaNor root context URL (" + resultUrl + ")");
			}
			return new StringBuffer(resultUrl);
		}
		throw new MalformedURLException("Request URL doesn't contain \"" + rootContext);
	}

	/**
	 * Utility method to get download url
	 * 
	 * @param request the request from which to extract webapp context url
	 * @return The download URL
	 */
	public static StringBuffer getDownloadUrl(final HttpServletRequest request) {
		StringBuffer downloadUrl = new StringBuffer(); 

		try {
			downloadUrl = getRootContextUrl(request);
			downloadUrl.append(DownloadServlet.getServletPath());
		}catch (MalformedURLException mue) {
			if (getLog().isErrorEnabled()) {
				getLog().error("Error with the request URL", mue);
			}
		}

		if (getLog().isDebugEnabled()) {
			getLog().debug("Download URL (" + downloadUrl.toString() + ")");
		}

		return downloadUrl;
	}
	
	/**
	 * Get the working directory
	 * 
	 * @param request probably the service request
	 * @return the working directory.
	 */
	public static String getCurrentPath(final HttpServletRequest request) {

		String path = getFileFromRequest(request);
		if (getLog().isDebugEnabled()) {
			getLog().debug("original path (" + path + ")");
		}

		if (File.separatorChar == '\\') {
			// Keeps the trailing separator, e.g. "/a/b/s.xml" gives "/a/b/"; a path without
			// separator, including "", gives "".
			path = path.substring(0, path.lastIndexOf('\\') + 1);
		} else {
			path = path.substring(0, path.lastIndexOf('/') + 1);
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug("path (" + path + ")");
		}
		return path;
	}

	/**
	 * Get the absolute path from an HTTP servlet request.
	 * <p>
	 * This method not compute the canonical path.
	 * 
	 * @param request the HTTP servlet request.
	 * @return the absolute path.
	 */
	public static String getFileFromRequest(final HttpServletRequest request) {
		return getFileFromRequest(request, false);
	}

	/**
	 * Get the absolute path from an HTTP servlet request.
	 * <p>
	 * The method checks if the current request is a request for a plug-in;
	 * plug-in files are looked up under <code>EF_ROOT/plugins</code>.
	 * 
	 * @param request the HTTP servlet request.
	 * @param doCanonicalize whether to canonicalize the resulting file.
	 * @return the absolute path.
	 */
	public static String getFileFromRequest(final HttpServletRequest request,
			final boolean doCanonicalize) {
		return getFileFromRequestImpl(request, doCanonicalize, null);
	}

	/**
	 * @see getFileFromRequest(final HttpServletRequest request, final boolean
	 *      doCanonicalize)
	 */
	private static String getFileFromRequestImpl(
			final HttpServletRequest request, final boolean doCanonicalize,
			final String knownPath) {
		String path = extractPath(request, knownPath);
		if (path != null) {
			File file = new File(path);
			if (!file.exists()) {
				// it's a PlugIns
				if (getLog().isDebugEnabled()) {
					getLog().debug(
							"path (" + path + ") does not exist, trying with "
									+ "plug-ins");
				}
				String newPath = getPluginPath(path);
				file = new File(newPath);
				if (file.exists()) {
					// Only plug-in hits are stored on the request; files found directly in the
					// webapp leave the attribute unset.
					request.setAttribute(PLUGIN_FILE, file);
					if (doCanonicalize) {
						file = IOUtils.asCanonicalFile(file);
					}
					path = file.getAbsolutePath();

				} else {
					if (getLog().isDebugEnabled()) {
						getLog().debug(
								"file (" + file
										+ ") doesn't exist but discarding as "
										+ "known path");

					}
					// A path that exists neither in the webapp nor under the plug-in root resolves
					// to "", not null.
					path = null;
				}
			} else {
				if (doCanonicalize) {
					file = IOUtils.asCanonicalFile(file);
				}
				path = file.getAbsolutePath();
			}
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug("path (" + path + ")");
		}
		return (path == null ? "" : path);
	}

	/**
	 * Extract the path information from the HTTP request.
	 * 
	 * @param request the HTTP servlet request.
	 * @param knownPath the known path.
	 * @return the extracted path.
	 */
	private static String extractPath(final HttpServletRequest request,
			final String knownPath) {
		String path = getPathFrom(request, knownPath);
		if (getLog().isDebugEnabled()) {
			getLog().debug("path (" + path + ")");
		}
		if (path == null) {
			String findPath = findPath(request);
			if (getLog().isDebugEnabled()) {
				getLog().debug("find.path (" + findPath + ")");
			}
			path = servletContext.getRealPath(findPath);
		}
		return path;
	}

	/**
	 * Get the absolute path from the HTTP request or known path.
	 * 
	 * @param request the HTTP servlet request.
	 * @param knownPath the known path.
	 * @return the absolute path.
	 */
	private static String getPathFrom(final HttpServletRequest request,
			final String knownPath) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("knownPath (" + knownPath + ")");
		}
		// A known path is resolved against the webapp context; without one the container's
		// translated path is used, and a null result makes extractPath fall back to findPath.
		String path = knownPath;
		if (path == null) {
			path = request.getPathTranslated();
		} else {
			path = servletContext.getRealPath(path);
		}
		return path;
	}

	/**
	 * Get the absolute path from an HTTP servlet request.
	 * 
	 * @param request the HTTP servlet request.
	 * @return the absolute path.
	 */
	public static String findPath(final HttpServletRequest request) {
		// Servlet path takes precedence over path info; both void give "", never null.
		String path = request.getServletPath();
		if (isVoid(path)) {
			path = request.getPathInfo();
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"servlet path is null, using path info (" + path + ")");

			}
			if (isVoid(path)) {
				path = "";
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug("also path info is null, returning empty path");
				}
			}
		} else {
			if (getLog().isDebugEnabled()) {
				getLog().debug("using servlet path (" + path + ")");

			}
		}
		return path;
	}

	/**
	 * Get the plug-in absolute path from an HTTP servlet request.
	 * 
	 * @param path the current servlet request path.
	 * @return the plug-in absolute path.
	 */
	private static String getPluginPath(final String path) {
		String newPath;

		if (isVoid(path)) {
			return "";
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug("checking path (" + path + ")");

		}
		// Only paths under the webapp root are mapped to the plug-in tree; any other path is
		// returned unchanged, and an empty remainder (the webapp root itself) is returned
		// unchanged too.
		if (path.startsWith(webappROOT)) {
			newPath = path.substring(webappROOT.length());
			if (getLog().isDebugEnabled()) {
				getLog().debug("newPath (" + newPath + ")");

			}
			if (!isVoid(newPath)) {
				if (!newPath.startsWith(File.separator)) {
					newPath = File.separator + newPath;

				}
				// Example: webappROOT "/ef/webapp" and path "/ef/webapp/foo/bar/x.xml" give
				// newPath "/foo/bar/x.xml", first 0 and next 4, so convertedPath becomes
				// "/foo/WEBAPP/bar/x.xml" under pluginROOT. With no second separator, as in
				// "/foo", next is -1 and the result is "/foo/WEBAPP". Because newPath always
				// starts with a separator here, first is 0.
				int first = newPath.indexOf(File.separator);
				int next = newPath.indexOf(File.separator, first + 1);
				int index = (next <= 0 ? newPath.length() : next);
				String convertedPath = newPath.substring(0, index)
						+ File.separator + "WEBAPP";
				if (index == next) {
					if (!convertedPath.endsWith(File.separator)) {
						convertedPath += File.separator;

					}
					convertedPath += newPath.substring(index + 1, newPath
							.length());
				}

				File plugin = new File(pluginROOT, convertedPath);
				if (getLog().isDebugEnabled()) {
					getLog().debug(
							"returning convertedPath ("
									+ plugin.getAbsolutePath() + ")");
				}
				return plugin.getAbsolutePath();
			}
		}
		return path;
	}

	/**
	 * Get the base path starting from an HTTP servlet request.
	 * <p>
	 * The base path is the directory of the original file specified in the
	 * request.
	 * 
	 * @param request the HTTP servlet request.
	 * @return the base path.
	 */
	public static String getBasepath(final HttpServletRequest request) {
		String basename = getFileFromRequest(request, false);
		// Same trimming as getCurrentPath, always splitting on the platform separator.
		basename = basename.substring(0, basename
				.lastIndexOf(File.separatorChar) + 1);
		if (getLog().isDebugEnabled()) {
			getLog().debug("basename (" + basename + ")");
		}
		return basename;
	}

	/**
	 * Check if it's on server side
	 * 
	 * @return <code>true</code>
	 */
	@Override
	public boolean onServerSide() {
		return true;
	}

	/**
	 * Get the output-mode attached to an HTTP request: this function checks
	 * first the request attribute then the request parameter.
	 * 
	 * @param request The http servlet request
	 * 
	 * @return the output-mode parameter value for the request
	 */
	private static String getOutputMode(final HttpServletRequest request) {
		
		// A request attribute overrides the EF_OUTPUT_MODE parameter.
		String outputModeStr = (String) request.getAttribute("EF_OUTPUT_MODE");
		if (isVoid(outputModeStr)) {
			outputModeStr = request.getParameter("EF_OUTPUT_MODE");
		}
		
		return outputModeStr;
	}

	/**
	 * Get the output-mode computed by the RaldaNor core based on the
	 * requested output-mode and the target action
	 * 
	 * @param outputModeStr The requested output-mode
	 * @param serviceUri The service URI
	 * @param targetAction The targetAction for which to compute the output-mode
	 * 
	 * @return the output-mode mode object
	 */
	public static ActionInfo.OutputMode getTargetOutputMode(final String outputModeStr, final String serviceUri,
			final ActionInfo targetAction) {
		ActionInfo.OutputMode outputMode;

		// Without an action the default mode is used regardless of the request.
		if (targetAction == null) {
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"targetAction is null, default output-mode (" + ActionInfo.DEFAULT_OUTPUT_MODE.value() + ")");
			}
			return ActionInfo.DEFAULT_OUTPUT_MODE;
		}

		// request information contains an output-mode
		if (!isVoid(outputModeStr) && ActionInfo.OutputMode.isValid(outputModeStr)) {
			outputMode = ActionInfo.OutputMode.mode(outputModeStr);
			// A valid mode the action does not provide falls back to its primary mode with a
			// warning; an invalid string falls back too but logs an error.
			if (!targetAction.providesOutputMode(outputMode)) {
				if (getLog().isWarnEnabled()) {
					getLog().warn(
							"Requested EF_OUTPUT_MODE (" + outputMode.value()
							+ ") is not supported by service(" + serviceUri + ") - action (" + targetAction.name() + ")");
				}
				outputMode = targetAction.getPrimaryOutputMode();
			}
		} else {
			outputMode = targetAction.getPrimaryOutputMode();
			if (!isVoid(outputModeStr) && getLog().isErrorEnabled()) {
				getLog().error(
						"Invalid EF_OUTPUT_MODE (" + outputModeStr
						+ ") in the request.");
			}
		}
      
        if (getLog().isDebugEnabled()) {
            getLog().debug("output-mode ("+outputMode.value()+")");
        } 

        return outputMode;
	}

	/**
	 * Get the output-mode computed by the RaldaNor core based on information
	 * taken from the request, service UI definition and eventually from a get
	 * parameter
	 * 
	 * @param request The http servlet request
	 * @param targetAction The targetAction for which to compute the output-mode
	 * 
	 * @return the output-mode mode object
	 */
	public static ActionInfo.OutputMode getTargetOutputMode(
			final HttpServletRequest request, final ActionInfo targetAction) {
		String outputModeStr = getOutputMode(request);
		return getTargetOutputMode(outputModeStr, request.getParameter(URI), targetAction);
	}
	
    /**
	 * Compute an SDF URI of the form //name/ from an HTTP request to a file.
	 * 
	 * @param request the HTTP servlet request.
	 * @return the SDF URI
	 */
	public static String getSdfUriFromRequest(
			final HttpServletRequest request) {
		String sdfUri = getSdfUriFromFilepath(getFileFromRequest(request));		
		return sdfUri;
	}
	
    /**
	 * Compute an SDF URI of the form //name/ from an absolute file path.
	 * 
	 * @param filepath the absolute file path
	 * @return the SDF URI
	 */
	public static String getSdfUriFromFilepath(final String filepath) {
		 
		StringBuffer sdfUri = new StringBuffer("//");
		
		if (!isVoid(filepath)) {
			File file = new File(filepath);
			String filename = file.getName();
			
			// Example: "/a/b/service.xml" gives "//service/"; a name starting with its only dot,
			// like ".sdf", keeps the dot; a void path gives just "//".
			int dot = filename.lastIndexOf('.');
			//Remove the extension
			if (dot > 0) {
				sdfUri.append(filename.substring(0, dot));
			} else {
				sdfUri.append(filename);
			}
			sdfUri.append('/');
		}
		
		return sdfUri.toString();
	}

	/**
	 * The request server url can be : <ol> <li>absolute :
	 * http://host:port/raldanor/... <li>absolute (from /) : /raldanor/ ...
	 * <li>relative : raldanor...
	 * 
	 * @param request a generic servlet request
	 * @param sdfURL the Service UI Definition URL extracted by the request
	 * 
	 * @return the Service UI Definition of the current service
	 */
	public static String retrievePathSDF(final HttpServletRequest request,
			final String sdfURL) {
		if (request == null) {
			throw new IllegalArgumentException("HttpServletRequest is null");
		}

		if (isVoid(sdfURL)) {
			throw new IllegalArgumentException("Service Definition File URL is null");
		}

		String sdf = sdfURL;
		String contextName = getRootContext();

		int idxContextName = -1;
		if (sdfURL.startsWith("http:") || sdfURL.startsWith("https:")) {
			// absolute
			idxContextName = sdfURL.indexOf("/" + contextName, 8) + 1;
		} else if (sdfURL.startsWith(contextName)) {
			// relative path, crop contextPath
			idxContextName = 0;
		} else if (sdfURL.startsWith("/" + contextName)) {
			// removing the / in front of the name
			idxContextName = 1;
		}
		if (idxContextName >= 0) {
			sdf = sdfURL.substring(idxContextName + contextName.length());
		}

		// knownpath is used to avoid filepath discrepancies
		return getFileFromRequestImpl(request, false, sdf);
	}

	/**
	 * Gets a user instance from the HttpSession object
	 * 
	 * @param session the HttpSession object
	 * 
	 * @return the user instance bound to the session
	 */
	public static User getUser(final HttpSession session) {
		User user = null;

		if (session == null) {
			throw new IllegalArgumentException("Illegal null session.");
		}
		user = (User) session.getAttribute("user");

		// Never returns null; the placeholder "unknown" user is not stored in the session.
		if (user == null) {
			user = new User("unknown");
		}

		return user;
	}

    /**
     * Compute the content length value for the
     * specified incoming request, including chunked
     * data too. 
     * @param request
     * @return the computed content length  
     */
    public static long getContentLength(final HttpServletRequest request) {
        long contentLength = 0;
        if (request != null) {
            // Is chunk data available for the current request?
            final String transferEncodingHeader = request.getHeader("Transfer-Encoding");
            // A Transfer-Encoding other than exactly "chunked" (case-sensitive) yields 0.
            if (Utils.isVoid(transferEncodingHeader)) {
                // Compute the content length using the default
                // header field
                final String contentLengthHeader = request.getHeader("Content-Length");
                if (Utils.isVoid(contentLengthHeader)) {
                    // Last chance by using the default method
                    contentLength = request.getContentLength();
                } else {
                    // Do not use (Int) cast, contentLength
                    // could be greater than default Integer.MAX_VALUE.
                    contentLength = Long.parseLong(contentLengthHeader);
                }
            } else {
                // Assign the max constant value, we cannot know exactly
                // the chunked size, if any, neither before reading the source nor 
                // during its updating.
                if ("chunked".equals(transferEncodingHeader)) {
                    // Long.MAX_VALUE stands for an unknown chunked length, so callers must treat
                    // it as unbounded, not as a real size.
                    contentLength = Long.MAX_VALUE;
                }
            }
        }
        return contentLength;
    }

	/**
	 * Retrieves the URL of the configuration files.
	 * 
	 * @return the configuration source
	 */
    @Override
    protected Source getConfigurationSource() {
    	 // Lazily loaded without a lock; concurrent first calls may each load, and the last write
    	 // wins. Volatile makes the loaded source visible to other threads.
    	 if (confSource == null) {
    		 confSource = loadConfSources(EF_SERVER_CONF_FILE);
    	 } 
    	 
    	 return confSource;              
    }    
    
	/**
	 * Update the session and set a value for the user.
	 * 
	 * @param session the session
	 */
	public static synchronized void makeInfinite(final HttpSession session) {
		
		// Sessions are reference counted per thread: the first user saves the timeout and start
		// time and disables expiry; only the last user to leave restores it in resetElapsedTime.
		// Every makeInfinite call must be paired with one resetElapsedTime call, or the session
		// keeps a timeout of -1 and never expires.
		int threads = getThreadsUsing(session);
		// A negative count means the session was already invalidated (getAttribute threw
		// IllegalStateException), so nothing is recorded.
		if (threads < 0) {
			// session is invalid
			return;
		}


		// the user is using the session
		int maxInactiveInterval;
		if (threads == 0) {
			maxInactiveInterval = session
					.getMaxInactiveInterval();
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"session ("
										+ session.getId()
										+ ") has maxInactiveInterval seconds ("
										+ maxInactiveInterval + ")");
			}
			// the timeout is an infinite number
			session.setMaxInactiveInterval(-1);
			session.setAttribute(SESSIONTIMEOUT, maxInactiveInterval);
			session.setAttribute(SESSIONSTARTTIME, System
					.currentTimeMillis());

			getLog().debug(
					"session (" + session.getId()+ ") was extended");

		}
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"session (" + session.getId() + ") has ("
							+ (threads + 1) + ") threads using it");
		}

		session.setAttribute(SESSIONTHREADS, ++threads);
	}

	/**
	 * Missing counter is stored as 0, so the attribute exists after any call. Synchronized on the
	 * class like its callers, so the read-then-update of the counter is one step across all
	 * sessions.
	 */
	private static synchronized int getThreadsUsing (final HttpSession session) {
		try {
			Integer threads = (Integer) session.getAttribute(SESSIONTHREADS);
			if (threads == null) {
				threads = 0;
				session.setAttribute(SESSIONTHREADS, threads);
			}
			return threads;
		} catch (IllegalStateException e) {
			return -1;
		}
	}

	/**
	 * Update the session and reset the session value for the user.
	 * 
	 * @param session the session
	 */
	public static synchronized void resetElapsedTime(
			final HttpSession session) {
		// the user is not using the session, but was using it
		int threads = getThreadsUsing(session);

		// A count of 0 or -1 (no prior makeInfinite, or an invalid session) leaves the session
		// untouched.
		if (threads > 0) {
			if (threads == 1) {
				if (getLog().isDebugEnabled()) {
					getLog().debug(
							"session (" + session.getId()
									+ ") has 1 thread using it,"
									+ " resetting information");
				}
				// The count of 1 implies makeInfinite stored both SESSIONTIMEOUT and
				// SESSIONSTARTTIME, so the unboxing here assumes those attributes were not removed
				// elsewhere.
				int timeout = (Integer) session
				.getAttribute(SESSIONTIMEOUT);
				if (getLog().isDebugEnabled()) {
					getLog().debug(
							"session (" + session.getId()
									+ ") found maxInactiveInterval seconds ("
									+ timeout + ")");
				}
				// A negative saved timeout means the session was already set to never expire, so
				// it is left at -1.
				if (timeout >= 0) {
					long starttime = (Long) session
					.getAttribute(SESSIONSTARTTIME);
					long endtime = System.currentTimeMillis();
					// The container measures inactivity from the request's last access, so the
					// time spent while the session was held is added back. Example: timeout 1800 s
					// and 600 s elapsed give 2400 s, which still ends 1800 s after the release.
					int secondsElapsed = (int) ((endtime - starttime) / 1000);
					if (getLog().isDebugEnabled()) {
						getLog().debug(
								"session (" + session.getId()
										+ ") secondsElapsed ("
										+ secondsElapsed + ")");
					}
					session.setMaxInactiveInterval(timeout
							+ secondsElapsed);
				}
				// we are done
				session.removeAttribute(SESSIONTIMEOUT);
				session.removeAttribute(SESSIONSTARTTIME);
				session.removeAttribute(SESSIONTHREADS);
			} else {
				// another thread is still using the session
				session.setAttribute(SESSIONTHREADS, --threads);
				if (getLog().isDebugEnabled()) {
					getLog().debug(
							"session (" + session.getId() + ") has ("
									+ threads + ") threads still using it");
				}
			}
		}
	}

	private static Log getLog() {
		return LogFactory.getLog(ServerUtils.class);
	}

	@Override
	protected String getContextPath() {
		return this.contextPath;
	}
}
