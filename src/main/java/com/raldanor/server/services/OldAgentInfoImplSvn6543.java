/*
 * Same agent description as OldAgentInfoImpl, but the URL takes its port from a string field. It
 * declares the same serialVersionUID value, 7477638502565592000L. equals still compares the int
 * port, so two objects with the same URL text can differ if their int ports differ.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.utils.Utils;

public class OldAgentInfoImplSvn6543 implements AgentInfo {

	private static final long serialVersionUID = 7477638502565592000L;

	private String name;
	private String authority;
	String host;
	int port;
	private String portAsString;
	private boolean isLocal;
	private String url;
	private String file;
	private int hash = -1;

	public OldAgentInfoImplSvn6543() {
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
		if (url == null) {
			url = "//" + host;
			// When portAsString is void the suffix is ":-1", so host "a" gives "//a:-1" rather
			// than "//a".
			if (!Utils.isVoid(portAsString)) {
				url += ":" + portAsString;
			} else {
				url += ":" + "-1";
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
		if (obj instanceof OldAgentInfoImplSvn6543) {
			OldAgentInfoImplSvn6543 ai = (OldAgentInfoImplSvn6543) obj;
			return port == ai.port && isLocal == ai.isLocal
					&& getUrl().equals(ai.getUrl());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Cached from the URL, which is itself cached, so hashCode stays consistent with equals as
		// long as the port field does not change.
		if (hash == -1) {
			hash = getUrl().hashCode();
		}
		return hash;
	}

	@Override
	public String toString() {
		return "OldAgentInfoImplSvn6543[" + getUrl() + "/" + getName()
				+ ", isLocal=" + isLocal + ", authority=" + authority + "]";
	}

}
