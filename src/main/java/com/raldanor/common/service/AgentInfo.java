package com.raldanor.common.service;

import java.io.Serializable;

/**
 * AgentInfo defines the object that represents a Agent. An Agent is what is
 * effectively called to perform a Service.
 * 
 */
public interface AgentInfo extends Serializable {

	/**
	 * AgentInfo is Serializable, so implementations must keep all their fields serializable.
	 */
	String getName();

	String getAuthority();

	boolean isLocal();

	String getUrl();

	String getFile();

}
