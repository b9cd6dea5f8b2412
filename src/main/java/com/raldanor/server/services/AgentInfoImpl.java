package com.raldanor.server.services;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.w3c.dom.Element;

/**
 * Identity is the file alone (see equals and hashCode).
 */
public class AgentInfoImpl implements AgentInfo {
	
	private static final long serialVersionUID = -5725467205025948223L;
	private final String name;
	private final String authority;
	private final String host;
	private final String portAsString;
	/**
	 * This is not final because getUrl fills it lazily. It is not transient, so a cached URL is
	 * serialized.
	 */
	private String url;
	private final String file;
	// This boolean is NOT serialized but restored in the readObject
	// method, in order to know if this object has been built
	// starting from an instance of a previous version (that is, in this
	// case, with port as int). In this case it is useful to update old
	// services.xml with the new version (with port as String).
	// Objects restored through deserialization have it set to true.
	private transient boolean loadedWithPortAsString;

	// This is similar to that above.
	// In this case the boolean is initialized to true
	// only for instances built from the old agent info classes,
	// instead the others are initialized to false.
	private transient boolean loadedUsingOldAgentInfoImpl;

	protected AgentInfoImpl(String host, String portAsString, String name,
			String authority, String file) {
		super();
		if (Utils.isVoid(name)) {
			throw new IllegalArgumentException(
					"The name argument cannot be void.");
		}
		if (Utils.isVoid(file)) {
			throw new IllegalArgumentException(
					"The file argument cannot be void.");
		}
		// Void host and port are normalized to null, so isLocal and getUrl only test null.
		this.host = Utils.isVoid(host) ? null : host;
		this.portAsString = Utils.isVoid(portAsString) ? null : portAsString;
		this.name = name;
		this.authority = authority;
		this.file = file;
	}

	AgentInfoImpl(String name, String authority, String file) {
		this(null, null, name, authority, file);
	}

	AgentInfoImpl(Element elem, String name, String authority, String file) {
		// DOM getAttribute returns "" for a missing attribute, which the main constructor turns
		// into null.
		this(elem.getAttribute("host"), elem.getAttribute("port"), name,
				authority, file);
	}

	public AgentInfoImpl(OldAgentInfoImpl agentInfo) {
		// An int port becomes a string, so 8080 becomes "8080". The main constructor leaves both
		// flags false, so they are set afterwards.
		this(agentInfo.host, String.valueOf(agentInfo.port), agentInfo
				.getName(), agentInfo.getAuthority(), agentInfo.getFile());
		this.loadedWithPortAsString = false;
		this.loadedUsingOldAgentInfoImpl = true;
	}

	public AgentInfoImpl(OldAgentInfoImplSvn6543 agentInfo) {
		this(agentInfo.host, String.valueOf(agentInfo.port), agentInfo
				.getName(), agentInfo.getAuthority(), agentInfo.getFile());
		this.loadedWithPortAsString = true;
		this.loadedUsingOldAgentInfoImpl = true;
	}

	// ////////
	// ////// public methods
	// ////////

	public String getName() {
		return name;
	}

	public String getAuthority() {
		return authority;
	}

	/**
	 * The agent is local when the host is null or when Utils.expand turns it into a void string.
	 */
	public boolean isLocal() {
		if (this.host != null
				&& !Utils.isVoid(Utils.expand(this.host))) {
			return false;
		}
		return true;
	}

	public String getUrl() {
		// The URL is built once and cached. A missing port gives ":-1", so host "node1" gives
		// "//node1:-1" and a null host gives "//null:-1".
		if (this.url == null) {
			this.url = "//" + this.host;
			if (!Utils.isVoid(this.portAsString)) {
				this.url += ":" + this.portAsString;
			} else {
				// no port, a 'default port' is necessary
				this.url += ":-1";
			}
		}
		return this.url;
	}

	public String getFile() {
		return file;
	}

	public boolean equals(Object obj) {
		// Only the file is compared, so agents with different hosts but the same file are equal.
		if (obj instanceof AgentInfoImpl) {
			AgentInfoImpl ai = (AgentInfoImpl) obj;
			return this.file.equals(ai.file);
		}
		return false;
	}

	public int hashCode() {
		return file.hashCode();
	}

	public String toString() {
		return "AgentInfo" + "[" + getUrl() + "/" + getName() + ", file="
				+ this.file + ", host=" + this.host + ", portAsString="
				+ this.portAsString + ", isLocal()=" + isLocal()
				+ ", authority=" + this.authority + "]";
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// A deserialized object always uses the current format, with the
		// port stored as String, so the transient flags are restored
		// accordingly.
		in.defaultReadObject();
		setFields();
	}

	private void setFields() {
		this.loadedWithPortAsString = true;
		this.loadedUsingOldAgentInfoImpl = false;
	}

	// ////////
	// ////// package protected methods
	// ////////

	/**
	 * Return the port of the AgentInfo as String. It will be <b>null</b> if
	 * port has not ever been specified.
	 * 
	 * @return the port of the AgentInfo
	 */
	String portAsString() {
		return this.portAsString;
	}
	
	/**
	 * Returns <b>true</b> if this object has been loaded using a version
	 * of the class that <b>stores the port as String</b>,
	 * while <b>false</b> if this has been loaded using the version of
	 * the class that <b>stores the port as an int</b>.
	 * 
	 * @return <b>true</b> if this object has been loaded using the version
	 * of the class that stores the port as String,
	 * false if it stores the port as an int.
	 * 
	 */
	boolean loadedWithPortAsString() {
		return this.loadedWithPortAsString;
	}
	
	
	/**
	 * Returns <b>true</b> if this object has been built from an <b>old</b>
	 * version of the agent info class, <b>false</b> otherwise.
	 * 
	 * @return <b>true</b> if this object has been built from an old version
	 * of the class, <b>false</b> if not.
	 * 
	 */	
	boolean isOldFormat() {
		return this.loadedUsingOldAgentInfoImpl;
	}

}
