package com.raldanor.server.authorization;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * Authorization service identifying the "no" state!
 * 
 */
public final class NoService extends AbstractAuthorizationService {

	/**
	 * 
	 * @param name the service name
	 */
	private NoService(String name) {
		super(name);
		// Code 1 distinguishes this state from YesService's code 0.
		this.setCode(1);
	}


	/**
	 * 
	 * @param name the service name
	 * @param msg the message
	 * @param cmd the command
	 */
	public NoService(String name, String msg, String cmd) {
		// Always carries exactly one error message with the given command.
		this(name);
		this.addErrorMessage(msg,cmd);
	}


	@Override
	public void init(String uri,
			HttpServletRequest  request) {
		// we do nothing!
	}


	@Override
	protected String createDefaultLogin() {
		return "";
	}


	@Override
	protected String createDefaultBin() {
		return "";
	}

}
// END OF CLASS NoService
