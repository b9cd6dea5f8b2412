package com.raldanor.common.service;

import com.raldanor.common.strategy.ServiceExecuteException;

/**
 * Callers pass AGENT_INFO_KEY and PROFILER_KEY entries in the input map used by execute.
 */
public interface ServiceExecutor {

	// the name of the key to retrieve the agentInfo from the input map for the
	// execute
	String AGENT_INFO_KEY = "agent.info.key";

	// the name of the key to retrieve the ServiceProfiler from the input map
	// for the execute
	String PROFILER_KEY = "profiler.key";

	Service execute(Service service) throws ServiceExecuteException;

	void clear();
}
