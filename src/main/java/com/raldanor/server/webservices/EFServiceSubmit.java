/*
 * Web-service facade for the RaldaNorWS operations: most methods trim their string arguments, log
 * them at debug level with the session id masked, and hand the call to one collaborator built in
 * the constructor. One ActiveSessions instance backs the RequestManager and answers session
 * checks, while the RaldaNorServer, which shares the SdfTransformer, is itself shared by
 * FlowManager and ServiceManager. getAuthority is the exception: it reads the SDF document itself
 * to choose an authority, then asks the AuthenticationManager to authenticate against it. Flow
 * operations turn InvalidSDF and InvalidServiceID from FlowManager into the errors that WSUtils
 * builds. getInstance gives the REST side one lazily built shared object.
 */
package com.raldanor.server.webservices;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.timing.Traced;

import java.rmi.RemoteException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings ( "PMD.ExcessiveClassLength" )
public class EFServiceSubmit implements RaldaNorWS {
    // Mask placed over the start of session ids in log lines; its length, eight characters, is
    // also how many leading characters getMaskedSession hides.
    private final static String HIDE_SESSION_STR = "XXXXXXXX";
    // the service object of the REST API (Axis makes its own)
    private static EFServiceSubmit instance;

    // Given to the RequestManager too, so sessions made by initSession, checked by isAuthenticated
    // and refreshed by getFlowMetadata all live in this one registry.
    private final ActiveSessions activeSessions;
    // Resolved during field initialisation, which runs before the constructor body, so it is
    // already set when the other collaborators are built.
    private final AuthenticationManager authenticationManager = Utils.locate(AuthenticationManager.class);
    private final RaldaNorServer server;
    private final RequestManager requestManager;
    private final FlowManager flowManager;
    private final ServiceManager serviceManager;
    private final SdfTransformer sdfTransformer;

    // Construction order follows the dependencies: requestManager needs activeSessions, server
    // needs requestManager and sdfTransformer, and flowManager and serviceManager need server;
    // reading a blank final field before it is assigned would not compile.
    public EFServiceSubmit() {
        activeSessions = new ActiveSessions(Utils.locate(MessageBus.class));
        requestManager = new RequestManager(WSUtils.getRequestResponseProvider(), activeSessions);
        // The same parser feeds the SdfTransformer and the FlowManager, and the transformer serves
        // both the SdfTransformer and the server.
        final DocParser parser = Utils.locate(DocParser.class);
        final DocTransformer transformer = Utils.locate(DocTransformer.class);
        sdfTransformer = new SdfTransformer(
                        parser,
                        transformer,
                        Utils.locate(DocumentCache.class));
        
        final ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
        
        server = new RaldaNorServer(
                Utils.locate(RaldaNor.class),
                requestManager,
                store,
                sdfTransformer,
                transformer,
                Utils.locate(AuthorizationManager.class));
        flowManager = new FlowManager(
                server,
                Utils.locate(SpoolerRepository.class),
                parser);

        serviceManager = new ServiceManager(
                server,
                sdfTransformer,
                store);
    }

    /**
     * @return the service object the REST API uses, made at the first call
     */
    public static synchronized EFServiceSubmit getInstance() {
        // The method is synchronized, so two threads racing on the first call still create only
        // one object.
        if (instance == null) {
            instance = new EFServiceSubmit();
        }
        return instance;
    }

    private Log getLog() {
        // A logger is looked up on every call; getClass gives the runtime class, so a subclass
        // logs under its own name.
        return LogFactory.getLog(getClass());
    }

    
    /* (non-Javadoc)
     * @see com.raldanor.server.webservices.RaldaNorWS#getAuthority(java.lang.String, java.lang.String)
     */
    @Override
    @Traced
    public Authority getAuthority(final String sdfURL, final String serviceID)
            throws RemoteException,
            InvalidSDF,
            InvalidServiceID,
            RaldaNorInternalException 
    {
        // StringUtils.trim leaves null as null, so every later check must cope with null ids.
        String sdfURLTrimmed = StringUtils.trim(sdfURL);
        String serviceIDTrimmed = StringUtils.trim(serviceID);
        
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + sdfURLTrimmed + ", " + serviceIDTrimmed + ")");
        }
        // The server maps the URL to a path and the SdfTransformer loads that path; an unknown SDF
        // surfaces here as InvalidSDF before any service lookup.
        Document doc = getSdfDocument(sdfURLTrimmed);
        // DOM getAttribute returns an empty string, not null, when the attribute is absent, so
        // sdfAuthority is never null.
        String sdfAuthority = doc.getDocumentElement().getAttribute("authority");
        String authority = null;
        String srvID = serviceIDTrimmed;
    	// A service id given as a full URI under this SDF's service prefix is cut down to the text
    	// after its last slash, e.g. a full id ending in "/print" gives srvID "print"; a plain id
    	// is kept as it is.
    	if (!Utils.isVoid(serviceIDTrimmed) && serviceIDTrimmed.startsWith(WSUtils.sdfURL2ServiceURI(sdfURLTrimmed, ""))) {
            int i = serviceIDTrimmed.lastIndexOf('/');
            srvID = serviceIDTrimmed.substring(i + 1);
        }
        // With no service id the lookup is skipped, authority stays null, and only the SDF-level
        // authority can apply.
        if (!Utils.isVoid(srvID)) {
            // look up the service's own authority in the SDF
            NodeList list = doc.getElementsByTagName("ef:service");
            int ln = list.getLength();
            for (int n = 0; n < ln; n++) {
                Element elem = (Element) list.item(n);
                String id = elem.getAttribute("id");
                if (srvID.equals(id) || serviceIDTrimmed.equals(id)) {
                    // A matched service with no authority attribute yields "", not null, so it
                    // does not raise InvalidServiceID and falls back to the SDF authority below.
                    authority = elem.getAttribute("authority");
                    break;
                }
            }
            // Still null here only when no ef:service element matched the id.
            if (authority == null) {
                if (getLog().isWarnEnabled()) {
                    getLog().warn("specified Service ID (" + serviceIDTrimmed + ") not found");
                }
                throw new InvalidServiceID("The specified service does not exist", serviceIDTrimmed);
            }
        }
        // When neither the service nor the SDF names an authority, an empty Authority is returned
        // and no authentication is attempted.
        if (Utils.isVoid(authority)) {
        	if (Utils.isVoid(sdfAuthority)) {
        		return new Authority();
        	}
            authority = sdfAuthority;
        }

        // The chosen value goes through Utils.expand once, and that expanded form is used both for
        // authentication and in the result.
        authority = Utils.expand(authority);
        // The service URI is rebuilt from the short id, and a fresh request wrapper with no
        // session is paired with the current response for the authentication call.
        AuthorizationService authSrv = authenticationManager.authenticate(
        		WSUtils.sdfURL2ServiceURI(sdfURLTrimmed, srvID),
                requestManager.request(sdfURLTrimmed, null),
                WSUtils.getRequestResponseProvider().getResponse(),
                authority);
        // The expanded authority fills both of the first two constructor arguments, and the node
        // of the returned AuthorizationService is passed as an Element.
        return new Authority(authority, authority, (Element) authSrv.toNode());
    }

    private Document getSdfDocument(final String sdfURL)
    throws InvalidSDF,
    RaldaNorInternalException {
        // Shared by getAuthority only: it resolves the URL to a file path on the server, then
        // loads the document for that path.
        String sdfPath = server.getPath(sdfURL);
        return sdfTransformer.getSdfClone(sdfPath);
    }

    @Override
    @Traced
    public Session initSession(final String sdfURL, final String serviceID, final Credentials[] credentials)
            throws RemoteException,
            InvalidSDF,
            InvalidServiceID,
            InvalidCredentials,
            RaldaNorInternalException {
        String sdfURLTrimmed = StringUtils.trim(sdfURL);
        String serviceIDTrimmed = StringUtils.trim(serviceID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("( " + sdfURLTrimmed + ", " + serviceIDTrimmed + ", " + WSUtils.toString(credentials) + ")");
        }
        // The same request object is authenticated and then turned into the session, so the new
        // session carries the request that passed authentication.
        WSHttpServletRequestWrapper request = requestManager.request(sdfURLTrimmed, null);
        // Authentication runs before createSession, so bad credentials throw and no session is
        // created.
        server.authenticate(sdfURLTrimmed, serviceIDTrimmed, request, credentials);
        if (getLog().isInfoEnabled()) {
            getLog().info("New Session on: (" + sdfURLTrimmed + ") - service (" + serviceIDTrimmed + ")");
        }
        return activeSessions.createSession(request);
    }

    @Override
    @Traced
    public void authenticate(
            final String sessionID,
            final String sdfURL,
            final String serviceID,
            final Credentials[] credentials)
            throws RemoteException,
            InvalidSession,
            InvalidSDF,
            InvalidServiceID,
            InvalidCredentials,
            RaldaNorInternalException {
        String sessionIDTrimmed = StringUtils.trim(sessionID);
    	String sdfURLTrimmed = StringUtils.trim(sdfURL);
        String serviceIDTrimmed = StringUtils.trim(serviceID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionIDTrimmed) + ", " + sdfURLTrimmed + ", " + serviceIDTrimmed + ", "
                    + WSUtils.toString(credentials) + ")");
        }
        // This overload works on an existing session id, so no new session is made and nothing is
        // returned.
        server.authenticate(sdfURLTrimmed, serviceIDTrimmed, sessionIDTrimmed, credentials);

    }

    // hides the leading characters of the session id in log output
    private static String getMaskedSession(final String session) {
        // Null ids, or ids shorter than the mask, show only the mask; an id of exactly eight
        // characters also shows only the mask.
        if (session == null || session.length() < HIDE_SESSION_STR.length()) {
            return HIDE_SESSION_STR;
        }
        // For example, the 12-character id "abcdefghij12" is logged as "XXXXXXXX" followed by
        // "ij12", so only the tail past the eighth character is visible.
        return HIDE_SESSION_STR + session.substring(HIDE_SESSION_STR.length());
    }

    @Override
    @Traced
    public boolean isAuthenticated(final String sessionID, final String authorityID)
            throws RemoteException,
            InvalidSession {
        String sessionIDTrimmed = StringUtils.trim(sessionID);
        String authorityIDTrimmed = StringUtils.trim(authorityID);
        
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionIDTrimmed) + ", " + authorityIDTrimmed + ")");
        }
        // Answered from the session registry alone, with no SDF or server lookup.
        return activeSessions.isAuthenticated(sessionIDTrimmed, authorityIDTrimmed);
    }

    @Override
    @Traced
    public Service[] getServices(final String sessionID, final String sdfURL)
            throws RemoteException,
            InvalidSession,
            InvalidSDF,
            RaldaNorInternalException {
        if (getLog().isDebugEnabled()) {
            // The raw, untrimmed arguments are logged here; trimming happens only in the call
            // below.
            getLog().debug("( " + getMaskedSession(sessionID) + ", " + sdfURL + ")");
        }

        return serviceManager.getServices(StringUtils.trim(sessionID), StringUtils.trim(sdfURL));

    }

    @Override
    @Traced
    public Service getService(
            final String sessionID,
            final String sdfURL,
            final String serviceID,
            final javax.xml.rpc.holders.StringHolder rawService)
            throws RemoteException,
            InvalidSession,
            InvalidSDF,
            InvalidServiceID,
            RaldaNorInternalException {
        String sessionIDTrimmed = StringUtils.trim(sessionID);
    	String sdfURLTrimmed = StringUtils.trim(sdfURL);
        String serviceIDTrimmed = StringUtils.trim(serviceID);
        if (getLog().isDebugEnabled()) {
            getLog().debug("( " + getMaskedSession(sessionIDTrimmed) + ", " + sdfURLTrimmed + ", " + serviceIDTrimmed + ")");
        }

        return serviceManager.getService(sessionIDTrimmed, sdfURLTrimmed, serviceIDTrimmed, rawService);

    }

    /**
     * @return the discovery document (ef:discovery) of the services of the SDF the session may
     *         see, without the hidden ones
     */
    public Node getServicesData(final String sessionID, final String sdfURL)
            throws InvalidSession,
            InvalidSDF,
            RaldaNorInternalException {
        // This method carries no @Override, no @Traced and no debug logging, and it returns the
        // server's discovery node directly.
        return server.discoverServices(StringUtils.trim(sessionID), StringUtils.trim(sdfURL), false);
    }

    @Override
    @Traced
    public String getRawServices(final String sessionID, final String sdfURL)
            throws RemoteException,
            InvalidSession,
            InvalidSDF,
            RaldaNorInternalException {
        String sessionIDTrimmed = StringUtils.trim(sessionID);
    	String sdfURLTrimmed = StringUtils.trim(sdfURL);
    	
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionIDTrimmed) + ", SDF: " + sdfURLTrimmed + ")");
        }

        return serviceManager.getRawServices(sessionIDTrimmed, sdfURLTrimmed);
    }

    @Override
    @Traced
    public Flow[] getFlows(final String sessionID, final String filter)
            throws RemoteException,
            InvalidSession,
            RaldaNorInternalException {
        
        final String sessionIDTrimmed = StringUtils.trim(sessionID);
    	// A void filter becomes the empty string; any other filter is passed on untrimmed.
    	final String filterTrimmed = Utils.isVoid(filter) ? "" : filter;
    	
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + getMaskedSession(sessionIDTrimmed) + ", " + filterTrimmed
                            + ")");
        }

        try {
            return flowManager.getFlows(
                    sessionIDTrimmed,
                    filterTrimmed);
        } catch (final InvalidSDF exception) {
            // WSUtils returns the exception and it is thrown here, so the compiler sees that this
            // branch cannot fall through; an InvalidSDF is reported as the fixed system file path.
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        } catch (final InvalidServiceID exception) {
            // Keeps the service id carried by the caught exception, so the caller learns which
            // service was missing.
            throw WSUtils.throwServiceNotFound(exception.getServiceID());
        }
    }

    @Override
    @Traced
    public void logout(final String sessionID)
            throws RemoteException,
            InvalidSession,
            RaldaNorInternalException {
        String sessionIDTrimmed = StringUtils.trim(sessionID);
        
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionIDTrimmed) + ")");
        }
        
        // Session teardown is left entirely to the server; nothing is removed from activeSessions
        // here.
        server.logout(sessionIDTrimmed);
    }

    @Override
    @Traced
    public Flow runService(
            final String sessionID,
            final String sdfURL,
            final String serviceID,
            final OptionValue[] options,
            final javax.xml.rpc.holders.StringHolder rawStatus)
            throws RemoteException,
            InvalidSession,
            InvalidSDF,
            InvalidServiceID,
            InvalidServiceOption,
            RaldaNorInternalException {
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + getMaskedSession(sessionID) + ", " + sdfURL + ", " + serviceID + ", "
                            + WSUtils.toString(options) + ")");
        }

        // Unlike most other operations, the ids are passed to serviceManager exactly as received,
        // without trimming.
        return serviceManager.runService(sessionID, sdfURL, serviceID, options, rawStatus);

    }

    @Override
    @Traced
    public Flow runServiceAction(
            final String sessionID,
            final String sdfURL,
            final String serviceID,
            final String actionID,
            final OptionValue[] options,
            final javax.xml.rpc.holders.StringHolder rawStatus)
            throws RemoteException,
            InvalidSession,
            InvalidSDF,
            InvalidServiceID,
            InvalidServiceOption,
            RaldaNorInternalException {

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + getMaskedSession(sessionID) + ", " + sdfURL + ", " + serviceID + ", " + actionID
                            + ", " + WSUtils.toString(options) + ")");
        }

        // The action id and the options are forwarded untouched, and the rawStatus holder is
        // passed through to the service manager.
        return serviceManager.runServiceAction(sessionID, sdfURL, serviceID, actionID, options, rawStatus);
    }

    @Override
    @Traced
    public int getFlowStatus(
            final String sessionID,
            final String flowID,
            final javax.xml.rpc.holders.StringHolder rawStatus)
            throws RemoteException,
            InvalidSession,
            InvalidFlowID,
            RaldaNorInternalException {
        String sessionIDTrimmed = StringUtils.trim(sessionID);
    	String flowIDTrimmed = StringUtils.trim(flowID);
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + getMaskedSession(sessionIDTrimmed) + ", " + flowIDTrimmed + ")");
        }

        try {
            // The rawStatus holder goes to the flow manager beside the trimmed ids, and the int
            // status comes straight from it.
            return flowManager.getFlowStatus(sessionIDTrimmed,
            		flowIDTrimmed, rawStatus);
        } catch (final InvalidSDF exception) {
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        } catch (final InvalidServiceID exception) {
            throw WSUtils.throwServiceNotFound(exception.getServiceID());
        }
    }

    @Override
    @Traced
    public void destroyFlow(
            final String sessionID,
            final String flowID)
            throws RemoteException,
            InvalidSession,
            InvalidFlowID,
            RaldaNorInternalException {
        
        String sessionIDTrimmed = StringUtils.trim(sessionID);
    	String flowIDTrimmed = StringUtils.trim(flowID);
    	
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + getMaskedSession(sessionIDTrimmed) + ", flowID: " + flowIDTrimmed
                            + ")");
        }

        try {

            // Same exception mapping as the other flow operations; a successful destroy returns
            // nothing.
            flowManager.destroyFlow(sessionIDTrimmed, flowIDTrimmed);

        } catch (final InvalidSDF exception) {
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        } catch (final InvalidServiceID exception) {
            throw WSUtils.throwServiceNotFound(exception.getServiceID());
        }
    }

    @Override
    @Traced
    public FlowFile[] getFlowFiles(final String sessionID, final String flowID)
            throws RemoteException,
            InvalidSession,
            InvalidFlowID,
            RaldaNorInternalException {
        try {
            // The ids reach the flow manager untrimmed, and this operation has no debug log line.
            return flowManager.getFlowFiles(sessionID, flowID);
        } catch (final InvalidSDF exception) {
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        } catch (final InvalidServiceID exception) {
            throw WSUtils.throwServiceNotFound(exception.getServiceID());
        }
    }

    @Override
    @Traced
    public FlowEntity[] getFlowEntities(
            final String sessionID,
            final String flowID,
            final String relativePath,
            final String placeID)
            throws RemoteException,
            InvalidSession,
            InvalidFlowID,
            RaldaNorInternalException {
        
        String sessionIDTrimmed = StringUtils.trim(sessionID);
    	String flowIDTrimmed = StringUtils.trim(flowID);
    	
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + getMaskedSession(sessionIDTrimmed) + " flowID: " + flowIDTrimmed + " path: "
                            + relativePath + " placeID: " + placeID + ")");
        }

        try {
            // relativePath and placeID are forwarded as given; only the session and flow ids are
            // trimmed.
            return flowManager.getFlowEntities(sessionIDTrimmed, flowIDTrimmed, relativePath, placeID);
        } catch (final InvalidSDF exception) {
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        } catch (final InvalidServiceID exception) {
            throw WSUtils.throwServiceNotFound(exception.getServiceID());
        }
    }

    @Override
    @Traced
    public FlowMetadata[] getFlowMetadata(final String sessionID, final String flowID)
            throws RemoteException,
            InvalidSession,
            InvalidFlowID,
            RaldaNorInternalException {
        
        String sessionIDTrimmed = StringUtils.trim(sessionID);
    	String flowIDTrimmed = StringUtils.trim(flowID);
    	
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + getMaskedSession(sessionIDTrimmed) + " flowID: " + flowIDTrimmed + ")");
        }
        // The session timeout is refreshed before the metadata is read, and this is the only flow
        // operation here without the InvalidSDF and InvalidServiceID mapping.
        activeSessions.refreshSessionTimeout(sessionIDTrimmed);
        return flowManager.getFlowMetadata(sessionIDTrimmed, flowIDTrimmed);
    }

    @Override
    @Traced
    public FlowPlace[] getFlowPlaces(final String sessionID, final String flowID)
            throws RemoteException,
            InvalidSession,
            InvalidFlowID,
            RaldaNorInternalException {
        
        String sessionIDTrimmed = StringUtils.trim(sessionID);
    	String flowIDTrimmed = StringUtils.trim(flowID);
    	
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + getMaskedSession(sessionIDTrimmed) + " flowID: "
                    + flowIDTrimmed + ")");
        }

        try {
            // Uses the same translation as getFlows: an InvalidSDF becomes a missing system file,
            // and an InvalidServiceID becomes a service-not-found error carrying its id.
            return flowManager.getFlowPlaces(sessionIDTrimmed, flowIDTrimmed);
        } catch (final InvalidSDF exception) {
            throw WSUtils.throwSystemFileNotFound("/lib/xml/com.raldanor.system.xml");
        } catch (final InvalidServiceID exception) {
            throw WSUtils.throwServiceNotFound(exception.getServiceID());
        }
    }
}
