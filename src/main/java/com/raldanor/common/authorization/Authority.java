package com.raldanor.common.authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An implementor of <code>Authority</code> can perform the user's remote
 * authentications
 */
public interface Authority {

	/**
	 * Authenticates the user to the given authority
	 * 
	 * @param authority
	 *            the authority to authenticate the user
	 * @param req
	 *            the current request
	 * @param res
	 *            the current response
	 */
	AuthorizationService authorize(final String authority,
			final HttpServletRequest req, final HttpServletResponse res);

	/**
	 * Retrieves current authentication username
	 * 
	 * @param req
	 * @return current user name
	 */
	String getUsername(HttpServletRequest req);
}
