package com.raldanor.server.webservices;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

/**
 * This interface declares the RaldaNor Web Services interface.
 * 
 */
public interface RaldaNorWS extends Remote {
	/**
	 * Utility method, retrieves the authority required to run the service
	 * 
	 * @param pathSDF
	 *            the path of the SDF containing the service
	 * @param serviceID
	 *            the service (complete) identifier, i.e
	 *            //<service-alias>/<service-name>
	 * @throws InvalidSDF
	 *             the SDF specified by <code>pathSDF</code> could not be found
	 * @throws InvalidServiceID
	 *             the service specified by <code>serviceID</code> could not be
	 *             found in the SDF specified by <code>pathSDF</code>
	 * @throws RaldaNorInternalException
	 *             server problem
	 * @throws RemoteException
	 */
	Authority getAuthority(String pathSDF, String serviceID)
			throws RemoteException, InvalidSDF, InvalidServiceID,
			RaldaNorInternalException;

	/**
	 * Checks if the given session is considered authenticated.
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param sdfURL
	 *            URL of SDF to use to check session
	 * @return true if the session is currently established; false if it was
	 *         closed for whatever reason (including invalid user
	 *         authentication)
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSession
	 *             Raised if the given session id is invalid; in this situation
	 *             the behavior of the Web Service is undefined.
	 */
	boolean isAuthenticated(String sessionID, String sdfURL)
			throws RemoteException, InvalidSession;

	/**
	 * Initialize a new session using the given SDF, Service and set of
	 * credentials. The Credentials are the pairs of names/values that identify
	 * the user binded to this session and (eventually) a couple of identifiers
	 * like binding/affiliation/organization etc.
	 * 
	 * @param pathSDF
	 *            URL identifying the SDF containing the Service
	 * @param serviceID
	 *            URI identifying the Service to run for the authentication
	 * @param credentials
	 *            the credentials supplied to authenticate the user
	 * @return a Session representing the session established for the given user
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSDF
	 *             Raised if the passed SDF does not exist and/or can not be
	 *             retrieved by the server
	 * @throws InvalidServiceID
	 *             Raised if the passed Service URI does not point to an existing
	 *             Service on server side
	 * @throws InvalidCredentials
	 *             Raised if the passed credentials are not valid (i.e. the user
	 *             unknown, bad password or miscellaneous)
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	Session initSession(String pathSDF, String serviceID,
			Credentials[] credentials) throws RemoteException, InvalidSDF,
			InvalidServiceID, InvalidCredentials, RaldaNorInternalException;

	/**
	 * Authenticates an already established session with the given credentials by running the given
	 * service in the given SDF. Note the parameter order: sessionID comes first here, while
	 * initSession starts with the SDF and service. The declared exceptions carry the same meanings
	 * as on the other methods: InvalidSession for the session id, InvalidSDF and InvalidServiceID
	 * for the SDF and service, InvalidCredentials when the credentials are not accepted, and
	 * RaldaNorInternalException for server-side failures. Credentials are name/value pairs, as
	 * described on initSession.
	 */
	void authenticate(String sessionID, String sdfURL, String service,
			Credentials[] credentials) throws RemoteException, InvalidSession,
			InvalidSDF, InvalidServiceID, InvalidCredentials,
			RaldaNorInternalException;

	/**
	 * Get list of the available services within a Web Service
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param sdfURL
	 *            URL containing the service definitions
	 * @return A list of available services binded to the user represented by
	 *         the sessionID string.
	 * 
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSession
	 *             Raised if the given session id is invalid; in this situation
	 *             the behavior of the Web Service is undefined
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	Service[] getServices(String sessionID, String sdfURL)
			throws RemoteException, InvalidSession, InvalidSDF,
			RaldaNorInternalException;
	
	/**
	 * Get list of the available services within a Web Service
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param sdfURL
	 *            URL containing the service definitions
	 * @return XML as String of the available services binded to the user represented by
	 *         the sessionID string.
	 * 
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSession
	 *             Raised if the given session id is invalid; in this situation
	 *             the behavior of the Web Service is undefined
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	String getRawServices(String sessionID, String sdfURL)
			throws RemoteException, InvalidSession, InvalidSDF,
			RaldaNorInternalException;

	/**
	 * Gets a little description of the service
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param sdfURL
	 *            URL containing the service definitions
	 * @param serviceID
	 *            the identifier of the service
	 * @param rawXML
	 *            the holder that will receive the XML as string
	 * @return the Service object (id and label only)
	 * 
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSession
	 *             Raised if the given session id is invalid; in this situation
	 *             the behavior of the Web Service is undefined
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	Service getService(String sessionID, String sdfURL, String serviceID,
			StringHolder rawXML) throws RemoteException, InvalidSession,
			InvalidSDF, InvalidServiceID, RaldaNorInternalException;

	/**
	 * Get list of flow IDs bound to a given session id.
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param sdfURL
	 *            URL containing the service definitions
	 * @return list of Flow IDs
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSession
	 *             Raised if the passed sessionID does not point to a valid
	 *             authenticated session
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	Flow[] getFlows(String sessionID, String sdfURL) throws RemoteException,
			InvalidSession, RaldaNorInternalException;

	/**
	 * Shuts the session down
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSession
	 *             Raised if the passed sessionID does not point to a valid
	 *             authenticated session
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	void logout(String sessionID) throws RemoteException, InvalidSession,
			RaldaNorInternalException;

	/**
	 * Run a service and return the corresponding Flow ID. A given Service
	 * accept one option in entry and return one option in output. The output is
	 * assumed to be an XML conform to the RaldaNor output schema for web
	 * services.
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param sdfURL
	 *            URL containing the service definitions
	 * @param serviceId
	 *            the identifier of the service
	 * @param input
	 *            input values to pass to the service
	 * @param output
	 *            output values returned by the execution of the service
	 * @return the flow built after service submission
	 * 
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSession
	 *             Raised if the given session id is invalid; in this situation
	 *             the behavior of the Web Service is undefined
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 * @throws InvalidServiceOption
	 *             Raised in case of invalid service options specified by the
	 *             client. The {@link InvalidServiceOption#getOptionName()}
	 *             returns the name of the invalid option.
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	Flow runService(String sessionID, String sdfURL, String serviceId,
			OptionValue[] input, StringHolder output) throws RemoteException,
			InvalidSession, InvalidSDF, InvalidServiceID,
			InvalidServiceOption, RaldaNorInternalException;

	/**
	 * Same contract as runService, with an additional action identifier naming the action of the
	 * service to run. The parameters, output holder, returned Flow and declared exceptions have
	 * the meanings documented on runService, including InvalidServiceOption carrying the name of a
	 * rejected option.
	 */
	Flow runServiceAction(String sessionID, String sdfURL, String serviceId,
			String actionId, OptionValue[] input, StringHolder output)
			throws RemoteException, InvalidSession, InvalidSDF,
			InvalidServiceID, InvalidServiceOption, RaldaNorInternalException;

	/**
	 * Get the status of a certain flow and if the flow is completed optional
	 * informations about the exit code.
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param flowID
	 *            the identifier of the flow for which the status is requested
	 * @param output
	 *            the exit code of the completed flow
	 * @return the status of the given flow; a numeric value representing one of
	 *         the following statuses: <table>
	 *         <tr><td><b>status</b></td><td><b>meaning</b></td></tr>
	 *         <tr><td><b>0</b></td><td>unknown</td></tr>
	 *         <tr><td><b>1</b></td><td>completed</td></tr>
	 *         <tr><td><b>2</b></td><td>in-error</td></tr>
	 *         <tr><td><b>3</b></td><td>running</td></tr>
	 *         <tr><td><b>4</b></td><td>pending</td></tr>
	 *         <tr><td><b>5</b></td><td>waiting</td></tr>
	 *         <tr><td><b>6</b></td><td>suspended</td></tr>
	 *         </table>
	 * 
	 * @throws RemoteException
	 *             Raised if some subsystem failures occur at the server side
	 * @throws InvalidSession
	 *             Raised if the given session id is invalid; in this situation
	 *             the behavior of the Web Service is undefined
	 * @throws InvalidFlowID
	 *             Raised if the given flow id is not valid and/or it is not
	 *             bound to the given session id.
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	int getFlowStatus(String sessionID, String flowID, StringHolder output)
			throws RemoteException, InvalidSession, InvalidFlowID,
			RaldaNorInternalException;

	/**
	 * Gets rid of the contents of a flow
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param flowID
	 *            the identifier of the flow
	 * @throws RemoteException
	 * @throws InvalidSession
	 * @throws InvalidFlowID
	 * @throws RaldaNorInternalException
	 */
	void destroyFlow(String sessionID, String flowID) throws RemoteException,
			InvalidSession, InvalidFlowID, RaldaNorInternalException;

	/**
	 * Get list of the available files in a flow
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param flowID
	 *            the identifier of the flow
	 * @return list of files in the given flow
	 * 
	 * @throws RemoteException
	 * @throws InvalidSession
	 * @throws InvalidFlowID
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 */
	FlowFile[] getFlowFiles(String sessionID, String flowID)
			throws RemoteException, InvalidSession, InvalidFlowID,
			RaldaNorInternalException;

	/**
	 * Get list of the entities in a flow
	 * 
	 * @param sessionID
	 * @param flowID
	 * @param filter
	 * @param type
	 * @return list of entities in the given flow
	 * @throws RemoteException
	 * @throws InvalidSession
	 * @throws InvalidFlowID
	 * @throws RaldaNorInternalException
	 */
	FlowEntity[] getFlowEntities(String sessionID, String flowID,
			String filter, String type) throws RemoteException, InvalidSession,
			InvalidFlowID, RaldaNorInternalException;

	/**
	 * Get list of the places of a flow
	 * 
	 * @param sessionID
	 * @param flowID
	 * @return list of places of the given flow
	 * @throws RemoteException
	 * @throws InvalidSession
	 * @throws InvalidFlowID
	 * @throws RaldaNorInternalException
	 */
	FlowPlace[] getFlowPlaces(String sessionID, String flowID)
			throws RemoteException, InvalidSession, InvalidFlowID,
			RaldaNorInternalException;

	/**
	 * Get the metadata of a flow
	 * 
	 * @param sessionID
	 * @param flowID
	 * @return metadata of the given flow
	 * @throws RemoteException
	 * @throws InvalidSession
	 * @throws InvalidFlowID
	 * @throws RaldaNorInternalException
	 */
	FlowMetadata[] getFlowMetadata(String sessionID, String flowID)
			throws RemoteException, InvalidSession, InvalidFlowID,
			RaldaNorInternalException;
}
