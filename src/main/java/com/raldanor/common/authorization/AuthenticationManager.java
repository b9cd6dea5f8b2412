package com.raldanor.common.authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A manager for the user authentications
 */
public interface AuthenticationManager {

	/**
	 * Returns true if the user was authenticated for the given authority
	 * 
	 * @param req
	 *            the request performed by the user
	 * 
	 * @param authority
	 *            the name of the authority
	 * @return the authentication flag value
	 */
	boolean isAuthenticated(HttpServletRequest req, final String authority);

	/**
	 * Authenticates the user to the given authority
	 * 
	 * @param authority
	 *            the authority to authenticate the user
	 * @param req
	 *            the current request
	 * @param res
	 *            the current response
	 * @param username
	 *            the user's name to authenticate as
	 * @return an <code>AuthorizationService</code> instance for the
	 *         authentication
	 */
	AuthorizationService authenticate(String authority,
			HttpServletRequest req, HttpServletResponse res, String username);

	/**
	 * Removes the authentication flag for the given authority
	 * 
	 * @param req
	 *            the request performed by the user
	 * @param authority
	 *            the authority located at the server we want to give up to be
	 *            authenticated
	 */
	void releaseAuthenticationFor(HttpServletRequest req, String authority);
}
