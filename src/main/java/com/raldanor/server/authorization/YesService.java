package com.raldanor.server.authorization;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * Authorization service identifying the "yes" state!
 * 
 */
public final class YesService extends AbstractAuthorizationService {

	/**
	 * One instance is shared for every already-authenticated request, so it must hold no
	 * per-request state.
	 */
	public YesService() {
		super("yes");
		this.setCode(0);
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
// END OF CLASS YesService
