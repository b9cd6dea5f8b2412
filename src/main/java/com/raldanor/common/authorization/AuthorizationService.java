package com.raldanor.common.authorization;

import com.raldanor.common.service.Service;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * A <code>AuthorizationService</code> manages authorization logic
 */
public interface AuthorizationService extends Service {

	/**
	 * The name of the file parameter
	 */
	public static final String FILE = "_file";

	/**
	 * The name of the login domain parameter
	 */
	public static final String DOMAIN = "_domain";

	/**
	 * The name of the login username parameter
	 */
	public static final String USERNAME = "_username";

	/**
	 * The name of the login password parameter
	 */
	public static final String PASSWORD = "_password";

	/**
	 * The name of the login cookie parameter
	 */
	public static final String LOGIN_COOKIE = "_login_cookie";

	/**
	 * 
	 * @return true if this service has been authorized
	 */
	boolean isAuthorized();

	/**
	 * Initialized this service with the given authority and request
	 */
	void init(String authority, HttpServletRequest request);

	/**
	 * 
	 * @return a flag telling whether this service can run on the local host
	 */
	boolean isLocal();

	/**
	 * 
	 * @return the name of the user who performed the authentication
	 */
	String userRunningAuthorization();

	/**
	 * Executes the service
	 * 
	 */
	AuthorizationService execute();

	/**
	 * 
	 * @return the xml representation of this service
	 */
	public Document getDocument();

	/**
	 * @return the name of the service
	 */
	public String name();
}
