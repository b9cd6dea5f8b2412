package com.raldanor.common.agent;

import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remote agent executing services
 */
public interface Agent extends Remote {

	/**
	 * The RaldaNor version:
	 */
	String EF_VERSION = "EF_VERSION"; //$NON-NLS-N$

	/**
	 * Executes request
	 * 
	 * @param request
	 *            request to be executed
	 * 
	 * @return serialized data
	 */
	Service execute(Service request) throws RemoteException, IOException,
			ServiceExecuteException;
}
