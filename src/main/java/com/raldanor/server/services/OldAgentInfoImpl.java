/*
 * Describes an agent by name, authority, host and port, with a lazily built URL. Equality uses
 * port, locality and URL, so name and authority do not affect equals or hashCode.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.AgentInfo;

public class OldAgentInfoImpl implements AgentInfo {

	/**
	 * Public so other classes can refer to the same serialization id.
	 */
	public static final long SUID = 7477638502565592000L;
	private static final long serialVersionUID = SUID;

	private String name;
	private String authority;
	String host;
	int port;
	private boolean isLocal;
	private String url;
	private String file;
	private int hash = -1;

	public OldAgentInfoImpl() {
		super();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAuthority() {
		return authority;
	}

	@Override
	public boolean isLocal() {
		return isLocal;
	}

	@Override
	public String getUrl() {
		// Built once and cached: host "a" with port 8080 gives "//a:8080", and port -1 gives
		// "//a". Later changes to host or port are not reflected.
		if (url == null) {
			url = "//" + host;
			if (port != -1) {
				url += ":" + port;
			}
		}
		return url;
	}

	@Override
	public String getFile() {
		return file;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OldAgentInfoImpl) {
			OldAgentInfoImpl ai = (OldAgentInfoImpl) obj;
			return port == ai.port && isLocal == ai.isLocal
					&& getUrl().equals(ai.getUrl());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// -1 marks "not computed"; a URL whose hash really is -1 is simply recomputed on each
		// call.
		if (hash == -1) {
			hash = getUrl().hashCode();
		}
		return hash;
	}

	@Override
	public String toString() {
		return "OldAgentInfo[" + getUrl() + "/" + getName() + ", isLocal="
				+ isLocal + ", authority=" + authority + "]";
	}

}
