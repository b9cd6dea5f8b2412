/*
 * Contract for getting agents: one for a given agent location, a new one for the server to export,
 * and clearing cached agents.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.AgentInfo;

import java.rmi.RemoteException;

public interface AgentCreator {

  final static public String AGENT_NAME = "RaldaNorAgent";

  Agent create(AgentInfo agentUrl, boolean agentUrlChanged) throws Exception;

  Agent create() throws RemoteException;

  void clear();

}
