package com.raldanor.server.webservices;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.server.DownloadServlet;
import com.raldanor.server.EmbedExpander;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMSource;

import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class acts as the bridge between the WebServices implementation and the
 * RaldaNor kernel (RaldaNor).
 */
class RaldaNorServer {
	/*
	 * Static fields
	 */

	private static final String FAKE_SERVICE_ID = "//a/a";

	/**
	 * Service URI run by logout() against WEBSERVICES_SDF, not against any SDF a client passes.
	 */
	private static final String LOGOUT_URI = "//com.raldanor.ws/logout";

	/**
	 * SDF URL used for the session-aware requests in discoverServices() and logout(), whatever
	 * sdfURL the client supplies.
	 */
	private static final String WEBSERVICES_SDF = "/webservices/com.raldanor.ws.xml";

	/**
	 * Computed once, when the class is loaded, from the RaldaNor root. The constructor hands it
	 * to the service definition store.
	 */
	private static final String WS_SDF_FULL_PATH = Utils.getEfRoot()
			+ "/plugins/webservices/WEBAPP/com.raldanor.ws.xml";

	/*
	 * Instance fields
	 */

	private final RaldaNor raldaNor;

	private final RequestManager requestManager;

	private final ServiceDefinitionStore serviceDefinitionStore;

	private final SdfTransformer sdfTransformer;

	private final DocTransformer docTransformer;

	private final AuthorizationManager authorizationManager;

	/*
	 * Constructors
	 */

	RaldaNorServer(final RaldaNor raldaNor,
			final RequestManager requestManager,
			final ServiceDefinitionStore serviceDefinitionStore,
			final SdfTransformer sdfTransformer,
			final DocTransformer docTransformer,
			final AuthorizationManager authorizationManager) {
		this.raldaNor = raldaNor;

		this.requestManager = requestManager;

		this.serviceDefinitionStore = serviceDefinitionStore;
		// The store is asked to ensure the web-services SDF here, at construction, so this happens
		// once per server instance and before any request is served.
		this.serviceDefinitionStore.ensureSDF(WS_SDF_FULL_PATH);

		this.sdfTransformer = sdfTransformer;

		this.docTransformer = docTransformer;

		this.authorizationManager = authorizationManager;
	}

	/**
	 * This method executes an RaldaNor Web Service in the context of the
	 * given credentials. It can be used to initialize a session and/or to
	 * authenticate an user
	 * 
	 * @param sdfURL
	 *            URL identifying the SDF containing the Web Service
	 * @param serviceURI
	 *            URI identifying the Web Service
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param credentials
	 *            the credentials supplied to authenticate the user
	 * 
	 * @throws InvalidCredentials
	 *             Raised if the given credentials are not valid
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 * @throws InvalidSession
	 *             The given session id is not valid or can not be retrieved by
	 *             the server
	 */
	void authenticate(final String sdfURL, final String serviceURI,
			final String sessionID, final Credentials[] credentials)
			throws InvalidCredentials, RaldaNorInternalException, InvalidSDF,
			InvalidServiceID, InvalidSession {

		// Binds the call to the client's session. A session that cannot be resolved surfaces here
		// as InvalidSession, before any credentials are added.
		final WSHttpServletRequestWrapper request = requestManager
				.sessionAwareRequest(sdfURL, serviceURI, sessionID);
		authenticate(sdfURL, serviceURI, request, credentials);
	}

	/**
	 * This method executes an RaldaNor Web Service in the context of
	 * the given credentials.
	 * 
	 * @param sdfURL
	 *            URL identifying the SDF of the Web Service
	 * @param serviceURI
	 *            URI identifying the Web Service
	 * @param request
	 *            the Request representing the request made by the client
	 * @param credentials
	 *            the credentials supplied to authenticate the user
	 * 
	 * @throws InvalidCredentials
	 *             Raised if the given credentials are not valid
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 */
	void authenticate(final String sdfURL, String serviceURI,
			final WSHttpServletRequestWrapper request,
			Credentials[] credentials) throws InvalidCredentials,
			RaldaNorInternalException, InvalidSDF, InvalidServiceID {

		// A null array becomes an empty one, so credentialsAsArray and ResultReader always get an
		// array and the request gets no extra parameters.
		if (credentials == null) {
			credentials = new Credentials[0];
		}
		// Row 0 holds the names and row 1 the values. A pair shares the same index.
		final String[][] nameValues = credentialsAsArray(credentials);
		request.addParameters(nameValues[0], nameValues[1], null);
		// With no service URI, a synthetic service id inside the same SDF is used. process()
		// exempts exactly this URI from its service-existence check, so authentication can run
		// without a real service.
		if (Utils.isVoid(serviceURI)) {
			serviceURI = WSUtils.sdfURL2ServiceURI(sdfURL, FAKE_SERVICE_ID);
		}
		// mustExecute is false, so scripts are not executed. The null response makes process()
		// create one.
		final Node node = process(sdfURL, serviceURI, request, null, false);
		// The return value is ignored; the outcome is reported only by exception, so the method
		// returns normally only when the node shows the user as authenticated.
		ResultReader.isAuthenticated(node, credentials);
	}

	/**
	 * Utility method: it converts an array of Credentials into a 2 dimensional
	 * String array of names/values pairs.
	 * 
	 * @param credentials
	 *            the array of Credentials
	 * @return the 2 dimensional array
	 */
	private static String[][] credentialsAsArray(final Credentials[] credentials) {
		// Example: credentials (user=a, group=b) give {{"user","group"},{"a","b"}}. An empty array
		// gives two rows of length 0.
		final String[][] nameValues = new String[2][credentials.length];
		for (int i = 0; i < credentials.length; i++) {
			final Credentials c = credentials[i];
			nameValues[0][i] = c.getName();
			nameValues[1][i] = c.getValue();
		}
		return nameValues;
	}

	/**
	 * This method runs a given Service using no options
	 * 
	 * @param sdfURL
	 *            URL identifying the SDF containing the Service
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param serviceURI
	 *            URI identifying the Service
	 * @return a Node containing the result of the running operation
	 * 
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidSession
	 *             The given session id is not valid or can not be retrieved by
	 *             the server
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 * 
	 * @see #run(String, String, String, OptionValue[])
	 * @see #run(String, String, String, String[], String[])
	 */
	Node run(final String sdfURL, final String sessionID, final String serviceURI)
			throws RaldaNorInternalException, InvalidSDF, InvalidSession,
			InvalidServiceID {

		final WSHttpServletRequestWrapper request = requestManager
				.sessionAwareRequest(sdfURL, serviceURI, sessionID);
		return doRun(sdfURL, serviceURI, request);
	}

	/**
	 * This method runs a given Service by populating its options with the given
	 * names and values
	 * 
	 * @param sdfURL
	 *            URL identifying the SDF containing the Service
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param serviceURI
	 *            URI identifying the Service
	 * @param names
	 *            the names of the options to supply to the service
	 * @param values
	 *            the values of the options to supply to the service
	 * @return a Node containing the result of the running operation
	 * 
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidSession
	 *             The given session id is not valid or can not be retrieved by
	 *             the server
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 * 
	 * @see #run(String, String, String)
	 * @see #run(String, String, String, OptionValue[])
	 */
	Node run(final String sdfURL, final String sessionID,
			final String serviceURI, final String[] names, final String[] values)
			throws RaldaNorInternalException, InvalidSDF, InvalidSession,
			InvalidServiceID {

		final WSHttpServletRequestWrapper request = requestManager
				.sessionAwareRequest(sdfURL, serviceURI, sessionID);
		// Names and values are paired by index. No third argument is passed.
		request.addParameters(names, values, null);

		return doRun(sdfURL, serviceURI, request);
	}

	/**
	 * This method runs a given Service by populating its options with the given
	 * OptionValues
	 * 
	 * @param sdfURL
	 *            URL identifying the SDF containing the Service
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param serviceURI
	 *            URI identifying the Service
	 * @param values
	 *            the values of the options to supply to the service
	 * @return a Node containing the result of the running operation
	 * 
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidSession
	 *             The given session id is not valid or can not be retrieved by
	 *             the server
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 * 
	 * @see #run(String, String, String)
	 * @see #run(String, String, String, String[], String[])
	 */
	Node run(final String sdfURL, final String sessionID,
			final String serviceURI, final OptionValue[] values)
			throws RaldaNorInternalException, InvalidSDF, InvalidSession,
			InvalidServiceID {

		final WSHttpServletRequestWrapper request = requestManager
				.sessionAwareRequest(sdfURL, serviceURI, sessionID);
		// Each OptionValue becomes a request parameter before the service runs.
		request.addParameters(values);
		return doRun(sdfURL, serviceURI, request);
	}

	/**
	 * This method actually runs the given Service, checking the result of the
	 * execution.
	 * 
	 * @param sdfURL
	 *            URL identifying the SDF containing the Service
	 * @param serviceURI
	 *            URI identifying the Service
	 * @param request
	 *            the Request representing the request made by the client
	 * @return the result of the service execution
	 * 
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 */
	private Node doRun(final String sdfURL, final String serviceURI,
			final WSHttpServletRequestWrapper request)
			throws RaldaNorInternalException, InvalidSDF, InvalidServiceID {

		// Every run gets a fresh response and executes scripts (mustExecute true). An error
		// recorded in the result node is then turned into an RaldaNorInternalException.
		final WSHttpServletResponseWrapper response = requestManager.response();
		final Node node = process(sdfURL, serviceURI, request, response, true);
		ResultReader.throwEFInternalExceptionIfNeeded(node);
		return node;
	}

	/**
	 * Runs the service, requires a zero output exit code, and transforms the output content into
	 * result using the given output method. It returns the untransformed result node, not the
	 * transformed data.
	 */
	Node runAndTransform(final String sdfURL, final String sessionID,
			final String serviceURI, final OptionValue[] values,
			final String method, final Result result)
			throws RaldaNorInternalException, InvalidSDF, InvalidServiceID,
			InvalidSession {

		/*
		 * Execute the request, extract the content of the output and submit
		 * that XML to the transformation.
		 */
		final WSHttpServletRequestWrapper request = requestManager
				.sessionAwareRequest(sdfURL, serviceURI, sessionID);

		// The same response object is later handed to the transformer, so whatever the service
		// wrote to it is visible there.
		final WSHttpServletResponseWrapper response = requestManager.response();
		request.addParameters(values);

		final Node node = process(sdfURL, serviceURI, request, response, true);

		/*
		 * check exit code, it must be zero, or an exception is thrown
		 */
		ResultReader.throwEFInternalExceptionIfOutputExitCodeIsNotZero(node);

		/*
		 * get content of RaldaNor output element
		 */
		final Node output = OutputUtils.getResultChildNode(node);
		// Only this content, not the whole result node, becomes the transformation input. Its
		// system id is the file resolved from the request, so relative references in it resolve
		// against that file.
		final Node data = OutputUtils.getOutputContentNode(output);

		/*
		 * set user
		 */
		bindUserToCurrentContext(request);

		/*
		 * do the transformation, passing request, response and the output
		 * content
		 */
		final Map<String, Object> params = new HashMap<String, Object>();
		// These keys are the contract with docTransformer. Renaming one means the transformer no
		// longer finds the request, response or input.
		params.put("transformer.request", request);
		params.put("transformer.response", response);
		params.put("transformer.doc.in", new DOMSource(data, ServerUtils
				.getFileFromRequest(request)));

		/*
		 * preferred properties
		 */
		final Properties preferredProperties = new Properties();
		// "method" is the standard JAXP output property (for example xml, html or text). It is
		// only a preferred value passed to the transformer.
		preferredProperties.setProperty("method", method);
		params.put("transformer.preferred.out.props",
				preferredProperties);

		try {
			// The full result node is passed. The extracted content reaches the transformer only
			// through "transformer.doc.in".
			docTransformer.multiTransform(node, params, result);
		} catch (final Exception exc) {
			// Any failure becomes an RaldaNorInternalException that carries only the message
			// text.
			throw new RaldaNorInternalException(exc.getMessage());
		}

		return node;
	}

	/**
	 * Check if the current user within the Context has been set, and if not sets
	 * it to the user using the given {@link HttpServletRequest}.
	 * 
	 * @param request
	 *            the request to get the user from
	 */
	private static void bindUserToCurrentContext(final HttpServletRequest request) {
		// A user already on the context is kept. The request's user is set only when none is
		// present.
		if (ContextUtils.getContext().getUser() == null) {
			ContextUtils.getContext().setUser(
					ServerUtils.getUserFrom(request));
		}
	}

	/**
	 * Gets the XML structure of the services contained in a given SDF.
	 * 
	 * @param sessionID
	 *            identifier of the session the client is connected to
	 * @param sdfURL
	 *            URL of the SDF to discover services in
	 * @param keepHiddenServices
	 *            whether hidden services are returned too
	 * @return the root element of the discovered services
	 * 
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 * @throws InvalidSDF
	 *             The given SDF does not exist and/or can not be retrieved by
	 *             the server
	 * @throws InvalidSession
	 *             The given session id is not valid or can not be retrieved by
	 *             the server
	 */
	Node discoverServices(final String sessionID, final String sdfURL,
			final boolean keepHiddenServices) throws RaldaNorInternalException,
			InvalidSDF, InvalidSession {
		// The request is built against WEBSERVICES_SDF with no service. The client's sdfURL is
		// only resolved to a file path, under this session.
		final WSHttpServletRequestWrapper request = requestManager
				.sessionAwareRequest(WEBSERVICES_SDF, null, sessionID);

		final String pathSDF = WSUtils.retrievePathSDF(request, sdfURL);
		// A void path is reported as InvalidSDF, carrying that void value.
		if (Utils.isVoid(pathSDF)) {
			throw new InvalidSDF(pathSDF);
		}

		Document document = sdfTransformer.getSdfClone(pathSDF);
		// The SDF root is wrapped in a new ef:discovery element. replaceChild swaps the old root
		// out first, because a document holds only one document element. The detached root is then
		// appended under the new one: <root/> becomes <ef:discovery><root/></ef:discovery>.
		final Element root = document.createElementNS(
				"http://www.raldanor.com/2000/RaldaNor", "ef:discovery");
		final Node child = document.getDocumentElement();
		final Node node = document.replaceChild(root, child);
		root.appendChild(node);

		/*
		 * Transform discover and filter
		 */
		try {
			// The discovery transform runs first. ACL filtering then applies to its output, using
			// the request user's name and the plugin root of the SDF.
			document = sdfTransformer.transform(document, keepHiddenServices);
			document = authorizationManager.applyACL(document, ServerUtils
					.getUserFrom(request).getUsername(), Utils
					.findPluginRoot(pathSDF));
		} catch (final Exception e) {
			// The full exception is logged with the SDF path. The client receives only its
			// message.
			if (getLog().isErrorEnabled()) {
				getLog().error("transforming '" + pathSDF + "'", e);
			}
			throw new RaldaNorInternalException(e.getMessage());
		}

		// This is the root of the ACL-filtered document, which may be a different document from
		// the one built above.
		return document.getDocumentElement();
	}

	/**
	 * Expands the embeds of the given service inside the first
	 * <code>ef:agent</code> node of the document.
	 * 
	 * @param sessionID
	 * @param sdfURL
	 * @param document
	 * @param serviceID
	 * @throws InvalidSDF
	 * @throws InvalidSession
	 * @throws RaldaNorInternalException
	 */
	void expandEmbeds(final String sessionID, final String sdfURL,
			final Document document, final String serviceID)
			throws InvalidSDF, InvalidSession, RaldaNorInternalException {
		/*
		 * atm we only support expansion inside <ef:agent> nodes
		 */
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Service (" + serviceID + ") in SDF (" + sdfURL + ")");
		}
		// getElementsByTagName matches the literal qualified name "ef:agent". An agent element
		// written with another prefix for the same namespace is not found.
		final NodeList nodeLst = document.getElementsByTagName("ef:agent");
		// With no agent node there is nothing to expand, and no session request is built.
		if (nodeLst.getLength() <= 0) {
			if (getLog().isInfoEnabled()) {
				getLog().info(
						"no agent nodes found for (" + serviceID + ") in ("
								+ sdfURL + ")");
			}
			return;
		}

		/*
		 * get our request context
		 */
		final WSHttpServletRequestWrapper request = requestManager
				.sessionAwareRequest(sdfURL, null, sessionID);
		// The request is built, and the session checked, only when there is an agent to expand.
		final WSHttpServletResponseWrapper response = requestManager.response();

		/*
		 * set context
		 */
		final Object previousRequest = ContextUtils.getContext().get("execution.context.request");
		final Object previousResponse = ContextUtils.getContext().get("execution.context.response");
		ContextUtils.getContext().setRequest(request);
		// Request, response and fresh response properties are published on the shared context for
		// the expansion. The finally block puts the previous request and response back even if
		// expansion throws.
		ContextUtils.getContext().setResponse(response);
		ContextUtils.getContext().setResponseProperties(new ResponseProperties());

		/*
		 * expand embeds
		 */
		try {
			// Only the first ef:agent node is expanded. Any later ones are left untouched.
			EmbedExpander.expandServiceEmbeds((Element) nodeLst.item(0),
					serviceID);
		} finally {
			/*
			 * restore context
			 */
			ContextUtils.getContext().put(
					"execution.context.request", previousRequest);
			ContextUtils.getContext().put(
					"execution.context.response", previousResponse);
		}
	}

	/**
	 * This method perform (a request to process) the given request allowing or
	 * not the execution of Scripts.
	 * 
	 * @param sdfURL
	 *            URL of the SDF containing the Service
	 * @param serviceURI
	 *            URI of the Service
	 * @param request
	 *            a custom web request
	 * @param response
	 *            a custom web response
	 * @param mustExecute
	 *            true in case the execution of the scripts must occur; false
	 *            otherwise
	 * @return a Node containing the result of the running operation
	 * @throws InvalidServiceID
	 *             The given Service id does not exist in the given SDF and/or
	 *             can not be retrieved by the server
	 * @throws InvalidSDF
	 * @throws RaldaNorInternalException
	 */
	private Node process(final String sdfURL, final String serviceURI,
			WSHttpServletRequestWrapper request, WSHttpServletResponseWrapper response,
			final boolean mustExecute) throws RaldaNorInternalException,
			InvalidSDF, InvalidServiceID {

		// Callers may omit request and response. The default request is built from sdfURL alone,
		// without a session.
		if (request == null) {
			request = requestManager.request(sdfURL, null);
		}
		if (response == null) {
			response = requestManager.response();
		}

		/*
		 * make sure serviceURI starts with '//'
		 */
		final String efServiceURI = normalizeURI(serviceURI);

		if (getLog().isDebugEnabled()) {
			getLog().debug("SDF URL: " + sdfURL + " - SDF path: "
					+ request.getPathTranslated() + " - ServiceURI: "
					+ efServiceURI + " - mustExecute: " + mustExecute);
		}

		// These attributes mark the request as a web-service call made from within RaldaNor.
		// They are set before processing starts.
		request.setAttribute("EF_WEBSERVICE_REQUEST", Boolean.TRUE);
		request.setAttribute("call.within.raldanor", Boolean.TRUE);
		// The context entries are set just before processing and the previous ones are put back
		// in the finally block, so they do not carry over to a later call on the same context.
		final Object previousRequest = ContextUtils.getContext().get("execution.context.request");
		final Object previousResponse = ContextUtils.getContext().get("execution.context.response");
		ContextUtils.getContext().setRequest(request);
		ContextUtils.getContext().setResponse(response);
		ContextUtils.getContext().setResponseProperties(new ResponseProperties());

		try {

			final Node node = raldaNor.process(efServiceURI, request,
					response, mustExecute);

			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"serviceURI: " + efServiceURI + " Node: \n"
								+ XMLUtils.DocumentToString(node.getOwnerDocument()));
			}
			// This check runs after raldaNor.process, so the processing has already happened
			// when InvalidServiceID is thrown. The synthetic authentication URI of the same SDF is
			// exempt.
			if (serviceDefinitionStore.getService(efServiceURI) == null
					&& !efServiceURI.equals(WSUtils.sdfURL2ServiceURI(sdfURL,
							FAKE_SERVICE_ID))) {
				if (getLog().isWarnEnabled()) {
					getLog().warn(
							"Standard RaldaNor service (" + efServiceURI
									+ ") not found");
				}
				throw new InvalidServiceID(efServiceURI);
			}
			return node;

		} finally {
			/*
			 * restore context
			 */
			ContextUtils.getContext().put(
					"execution.context.request", previousRequest);
			ContextUtils.getContext().put(
					"execution.context.response", previousResponse);
		}
	}

	/**
	 * Utility method to normalize (start with //) the given URI
	 * 
	 * @param serviceURI
	 * @return the normalized URI, or null if the given URI is null
	 */
	private static String normalizeURI(String serviceURI) {
		// Examples: "///x/y" gives "//x/y" (from the last "//"), "//x/y" is unchanged, "/x/y"
		// gives "//x/y", and "x/y" gives "//x/y". Null passes through.
		if (serviceURI == null) {
			return null;
		}
		if (serviceURI.startsWith("///")) {
			return serviceURI.substring(serviceURI.lastIndexOf("//"));
		} else if (serviceURI.startsWith("//")) {
			return serviceURI;
		} else if (serviceURI.startsWith("/")) {
			return "/" + serviceURI;
		} else {
			return "//" + serviceURI;
		}
	}

	/**
	 * Utility method to obtain the absolute path of the SDF given its URL.
	 * 
	 * @param sdfURL
	 *            the URL of the SDF
	 * @return the absolute path of the SDF
	 * 
	 * @throws InvalidSDF
	 */
	String getPath(final String sdfURL) throws InvalidSDF,
			RaldaNorInternalException {
		// No session is involved. This is the translated path of a plain request for sdfURL.
		final WSHttpServletRequestWrapper request = requestManager.request(sdfURL, null);
		return request.getPathTranslated();
	}

	/**
	 * Utility method to obtain the absolute path of the SDF given its URL.
	 * 
	 * @param sdfURL
	 *            the URL of the SDF
	 * @param sessionID
	 *            the id of the session
	 * @return the absolute path of the SDF
	 * 
	 * @throws RaldaNorInternalException
	 * @throws InvalidSDF
	 * @throws InvalidSession
	 */
	String getPath(final String sdfURL, final String sessionID)
			throws RaldaNorInternalException, InvalidSDF, InvalidSession {
		// Unlike getPath(String), this validates the session and resolves the path through
		// WSUtils.
		return WSUtils.retrievePathSDF(requestManager.sessionAwareRequest(
				sdfURL, null, sessionID), sdfURL);
	}

	/**
	 * Utility method, delegates work to
	 * {@link RaldaNorServer#getDownloadURL(HttpServletRequest)}.
	 * 
	 * @param sdfURL
	 * @param sessionID
	 * @return the URL to use for downloading the results
	 * @throws RaldaNorInternalException
	 * @throws InvalidSDF
	 * @throws InvalidSession
	 */
	String getDownloadURL(final String sdfURL, final String sessionID)
			throws RaldaNorInternalException, InvalidSDF, InvalidSession {
		// Building the session-aware request validates the session, even though only the request's
		// URL is used.
		return getDownloadURL(requestManager.sessionAwareRequest(sdfURL, null,
				sessionID));
	}

	/**
	 * Utility method to obtain the URL to be used for downloading the service
	 * results. This method is necessary since the download is implemented by
	 * the <code>DownloadServlet</code> servlet.
	 * 
	 * @param request
	 * @return the URL to use for downloading the results
	 */
	private String getDownloadURL(final HttpServletRequest request) {
		String serverContextURL;
		try {
			// The result is the absolute root context URL followed by the DownloadServlet path.
			final StringBuffer url = ServerUtils.getRootContextUrl(request);
			url.append(DownloadServlet.getServletPath());
			serverContextURL = url.toString();
		} catch (final MalformedURLException mue) {
			/*
			 * fall back to the servlet path only
			 */
			if (getLog().isErrorEnabled()) {
				getLog().error("Error with the request URL", mue);
			}
			// On a malformed request URL the result is the relative servlet path alone, not an
			// absolute URL.
			serverContextURL = DownloadServlet.getServletPath();
		}
		return serverContextURL;
	}

	/**
	 * Shuts the session down
	 * 
	 * @param sessionID
	 * 
	 * @throws RaldaNorInternalException
	 *             Raised in case of internal exception at the server side
	 * @throws InvalidSession
	 *             The given session id is not valid or can not be retrieved by
	 *             the server
	 */
	void logout(final String sessionID) throws InvalidSession,
			RaldaNorInternalException {

		// Logout is the logout service run in the web-services SDF under the given session.
		try {
			run(WEBSERVICES_SDF, sessionID, LOGOUT_URI);
		} catch (final InvalidSDF sdf) {
			// InvalidSDF and InvalidServiceID are not part of logout's contract, so they are
			// converted. The WSUtils helpers return the exception, and the throw here ends the
			// branch.
			throw WSUtils.throwSystemFileNotFound(WEBSERVICES_SDF);
		} catch (final InvalidServiceID e) {
			throw WSUtils.throwServiceNotFound(e.getServiceID());
		}
	}

	/*
	 * Private methods
	 */

	/** Utility method to obtain a Log */
	private Log getLog() {
		// The logger is looked up on every call, keyed by the runtime class.
		return LogFactory.getLog(getClass());
	}
}
