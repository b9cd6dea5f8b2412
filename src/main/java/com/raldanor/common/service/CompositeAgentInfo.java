package com.raldanor.common.service;

/**
 * CompositeAgentInfo defines an AgentInfo that can be chained to another
 * AgentInfo.
 * 
 * 
 */
public interface CompositeAgentInfo extends AgentInfo {

	/**
	 * Returns the next agent chained .
	 * 
	 * @return String representing the agent chained. If not defined the return
	 *         value is null.
	 */
	String getNextUrl();

}
