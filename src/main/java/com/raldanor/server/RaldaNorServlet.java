/*
 * Serves XML-described pages. For each request it loads the SDF document named by the request,
 * runs RaldaNor processing on it, applies access control, and transforms the result through XSLT
 * or a REST transformer into the response. doService drives the sequence createDocument,
 * callRaldaNor, bindUserToCurrentContext, getTargetNode and applyACL, then either redirects or
 * calls transformNode. All these steps share one ExecutionInfo, which callRaldaNor and
 * updateExecInfo fill and the later steps read. Requests whose query string starts with the
 * web-service prefix skip all of this and get a short end-point descriptor. Timing values taken
 * between the steps can be appended as a trailing XML comment, and any failure is logged and
 * passed to the inherited error handling.
 */
package com.raldanor.server;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.io.NoFlushOutputStream;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ActionInfo.ContentMode;
import com.raldanor.common.service.ActionInfo.OutputMode;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.common.utils.xml.DocumentCreateException;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.timing.Traced;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * RaldaNor Servlet that returns the XML data mixed with the XSLT.
 * </p>
 * 
 */
public class RaldaNorServlet extends XmlServlet {

    // ------------- Constants -------------------------------

    private static final long serialVersionUID = 2010L;

    /**
     * Response header name; doService sets it only for REST output that carries a content mode.
     */
    private static final String CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * Request parameter naming a service of the agent; when it is present, callRaldaNor expands
     * that service and builds the processing URI from it.
     */
    private static final String SERVICE = "_service";

    /**
     * Request parameter carrying a processing URI directly; when it is present, the result's
     * action decides output mode, content type and encoding.
     */
    private static final String URI = "_uri";

    /**
     * Query-string prefix that isWebService matches with startsWith, so any query beginning with
     * these characters selects the web-service descriptor, not only an exact match.
     */
    private static final String WS_QUERY_REQUEST = "efws";

    /**
     * Format string with five %d slots; it is assigned in the static block at the end of the class
     * because it appends Version.VERSION.
     */
    private static final String COMMENT;

    /**
     * Used under one name both as a request parameter and as a request attribute;
     * shouldWriteTimingComment checks the parameter first, then the attribute, and transformNode
     * writes the attribute after REST output.
     */
    private static final String EF_TIMING = "EF_TIMING";

    /**
     * Property key that shouldWriteTimingComment consults last, when neither the parameter nor the
     * attribute is set.
     */
    private static final String WRITE_TIMING = "ef.write.timing.comment";

    /**
     * Description file of the service that expandServiceVroot calls for every option of type rfb;
     * it is passed to ServiceCallerFactory exactly as written.
     */
    private static final String RFB_CREATE_VROOT_SDF = "${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml";

    /**
     * Service URI paired with RFB_CREATE_VROOT_SDF in that call; expandServiceVroot looks for an
     * ef:vroot element in its result.
     */
    private static final String RFB_CREATE_VROOT_URI = "//com.raldanor.fm/rfb.vroot";

    // ------------- Methods ---------------------------------

    /**
     * Init method is used by Servlet to initialize the servlet "instance".
     * 
     * @throws ServletException
     *             to indicate that servlet cannot be used.
     */
    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * The servlet is unloaded from the container.
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Returns the RaldaNor instance.
     * 
     * @return returns the RaldaNor instance for the specified servlet.
     */
    private RaldaNor getRaldaNor() {
        // Looks the RaldaNor instance up through the inherited locate on every call instead of
        // caching it in a field.
        return locate(RaldaNor.class);
    }

    /**
     * Returns information about the servlet, such as version and
     * copyright.
     * 
     * @return the string with the information about the servlet.
     */
    @Override
    public String getServletInfo() {
        return new StringBuilder("RaldaNor ") //$NON-NLS-1$
                .append(Version.RELEASE)
                .append(", (1998-").append("@YEAR@").append(") Example Corp") //$NON-NLS-1$ //$NON-NLS-2$
                .toString();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldanor.server.XmlServlet#addIgnorableErrors(Set)
     */
    @Override
    protected void addIgnorableErrors(Set<String> errors) {
        // RaldaNorProcessException are thrown but then handled as an error.
        // Therefore,
        // specify that it can be ignored.
        errors.add(RaldaNorProcessException.class.getSimpleName());
    }

    /**
     * Processes as well <code>GET</code> as <code>POST</code> requests.
     * 
     * @param request
     *            servlet request.
     * @param response
     *            servlet response.
     * 
     * @throws IOException
     *             if some I/O error occurs.
     * @throws ServletException
     */
    @Override
    protected void doService(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Web-service descriptor requests are answered before any cookie, timing or document work,
        // so they never reach the SDF pipeline.
        if (isWebService(request)) {
            // it is an EFWS interface request
            writeEFWS(request, response);
        } else {
            // Runs before the try block, so an exception during processing does not skip copying
            // the authorization headers into cookies.
            addRaldaNorAppletCookies(request, response);
            // One ExecutionInfo per request carries the agent, URI, output mode, content type and
            // encoding from callRaldaNor to the output steps below.
            ExecutionInfo execInfo = new ExecutionInfo();

            // Returns 0 when timing is off at this point; the later timestamps are subtracted from
            // it only if the comment is actually written.
            long time = startTiming(request);

            try {
                // Loads and normalizes the SDF named by the request; a missing or unparsable file
                // raises RaldaNorProcessException, which lands in the catch below.
                Document document = createDocument(request);
                long docTime = System.currentTimeMillis();
                // ---- RaldaNor processing
                Node nodeResult = callRaldaNor(request, response, document,
                        execInfo);
                long efTime = System.currentTimeMillis();
                // Placed after callRaldaNor because it needs execInfo.agentID; a user already
                // bound to the context is left untouched.
                bindUserToCurrentContext(request, execInfo);
                // ---- Output processing
                // define the target node to transform, depending on the output
                // mode
                Node targetNode = getTargetNode(document, nodeResult, execInfo);
                // apply the ACL to the document
                applyACL(request, targetNode, execInfo);
                // aclTime closes the acl slot of the timing comment, so that slot also counts user
                // binding and target-node selection.
                long aclTime = System.currentTimeMillis();
                // Both values come from updateExecInfo, which callRaldaNor calls only when the
                // _uri parameter is given.
                response.setContentType(execInfo.resultType);
                response.setCharacterEncoding(execInfo.encoding);

                // redirect if specified, in other situation goes on with
                // standard transformations
                String redirectURI = getRedirectURI(execInfo.outputMode,
                        targetNode);
                // A redirect, which is only found in NORMAL mode, replaces the whole body: no
                // status, transformation, disposition header or timing comment is written.
                if (!Utils.isVoid(redirectURI)) {
                    response.sendRedirect(redirectURI);
                } else {
                    // The status code is derived from the output mode and the target node before
                    // any body bytes are produced.
                    response.setStatus(OutputUtils.defineResponseStatusCode(
                            execInfo.outputMode, targetNode));
                    // The wrapper is flushed explicitly with doFlush only after the disposition
                    // header and the optional timing comment have been added below.
                    NoFlushOutputStream outputStream = new NoFlushOutputStream(
                            response.getOutputStream());
                    // Starts the xsl slot of the timing comment; the slot runs to endTime, so it
                    // also covers the header step below.
                    long transformTime = System.currentTimeMillis();
                    transformNode(request, response, targetNode, execInfo,
                            outputStream);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug(new StringBuilder("content type (") //$NON-NLS-1$
                                .append(response.getContentType())
                                .append("), character encoding(") //$NON-NLS-1$
                                .append(response.getCharacterEncoding())
                                .append(")").toString()); //$NON-NLS-1$
                    }

                    // Only REST output with a content mode gets a disposition header. Its value is
                    // the enum constant's name, followed by ; filename="report.csv" when
                    // contentName is report.csv.
                    if (execInfo.outputMode == OutputMode.REST
                            && execInfo.contentMode != null) {
                        String value = execInfo.contentMode.name();
                        if (!Utils.isVoid(execInfo.contentName)) {
                            value = new StringBuilder(value)
                                    .append("; filename=\"") //$NON-NLS-1$
                                    .append(execInfo.contentName)
                                    .append("\"").toString(); //$NON-NLS-1$
                        }

                        response.setHeader(CONTENT_DISPOSITION, value);
                    }

                    // Evaluated again instead of reusing startTiming's decision, so a REST
                    // transformation that set the EF_TIMING attribute can switch the comment on or
                    // off.
                    if (shouldWriteTimingComment(request)) {
                        // Write some timing informations as comment, if needed
                        long endTime = System.currentTimeMillis();
                        // The slots are total, doc, ef, acl and xsl, and ef counts from the
                        // request start, not from docTime. With time 1000, docTime 1010, efTime
                        // 1050, aclTime 1060, transformTime 1065 and endTime 1100, the comment
                        // reads 100 [doc 10, ef 50, acl 10, xsl 35].
                        String comment = String.format(COMMENT,
                                (endTime - time), (docTime - time),
                                (efTime - time), (aclTime - efTime),
                                (endTime - transformTime));
                        // Encoded with the response charset set above, so the comment matches the
                        // encoding of the transformed body.
                        outputStream.write(comment.getBytes(response
                                .getCharacterEncoding()));
                    }

                    // The one point where the buffered output is pushed to the client; it is
                    // skipped on redirects and when an exception is thrown.
                    outputStream.doFlush();
                }
            } catch (Throwable throwable) {
                // catches all exceptions
                // logging the error if needed. RaldaNorProcessException are
                // trapped in the XmlServlet error handling and they need no
                // logging.
                if (isLoggable(throwable)) {
                    // error need to be logged into log file
                    getLog().error("handling request", throwable); //$NON-NLS-1$
                }

                // Every Throwable, including the IllegalStateException from callRaldaNor, goes to
                // the inherited error handling; isLoggable above decides only whether it is also
                // logged.
                error(request, response, "An error occurred handling request", //$NON-NLS-1$
                        throwable);
            }
        }
    }

    /**
     * Returns any redirect URI.
     * 
     * @param outputMode
     *            the output mode
     * @param targetNode
     *            the target node which contains the redirect
     * 
     * @return the redirect URI if any, null otherwise
     */
    private String getRedirectURI(OutputMode outputMode, Node targetNode) {
        // Stays null outside NORMAL mode, so REST output is never redirected.
        String result = null;
        if (outputMode == OutputMode.NORMAL) {
            // The search covers the whole owning document, not just the target node's subtree, and
            // takes the first ef:redirect in document order.
            Document document = targetNode instanceof Document ? (Document) targetNode
                    : targetNode.getOwnerDocument();
            NodeList redirectList = document
                    .getElementsByTagName("ef:redirect"); //$NON-NLS-1$
            if (redirectList.getLength() > 0) {
                // Surrounding whitespace is trimmed; a redirect element holding only whitespace
                // yields an empty string, which doService treats as no redirect.
                result = redirectList.item(0).getTextContent().trim();
            }
        }

        return result;
    }

    /**
     * States whether the timing comment should be written.
     * 
     * @param request
     *            the HTTP request
     * 
     * @return true if the timing comment should be written, false otherwise
     */
    private static boolean shouldWriteTimingComment(HttpServletRequest request) {
        boolean result = false;
        // A non-empty parameter wins even when its value is not true, so EF_TIMING=false in the
        // query overrides both the attribute and the property.
        if (!Utils.isVoid(request.getParameter(EF_TIMING))) {
            result = Utils.isTrue(request.getParameter(EF_TIMING));
        } else if (!Utils.isVoid((String) request.getAttribute(EF_TIMING))) {
            // The attribute is cast to String, which is why isXmlContent returns its boolean as
            // text.
            result = Utils.isTrue((String) request.getAttribute(EF_TIMING));
        } else {
            // The last fallback is the global property, which is read again on every call.
            result = Utils.isTrue(Utils.getProperty(WRITE_TIMING));
        }

        return result;
    }

    /**
     * Gets the node from the SDF or result node that has to be transformed
     * 
     * @param sdfDocument
     *            the SDF document
     * @param nodeResult
     *            the node result
     * @param execInfo
     *            the execution info
     * 
     * @return the node from the SDF or result node that has to be transformed
     */
    static final Node getTargetNode(Document sdfDocument, Node nodeResult,
            ExecutionInfo execInfo) {
        Node targetNode;
        // Without _uri the output mode is forced to NORMAL here, whatever execInfo.outputMode
        // holds.
        OutputMode outputMode = OutputMode.NORMAL;
        if (execInfo.isUri) {
            outputMode = execInfo.outputMode;
        }

        switch (outputMode) {
        case NORMAL:
            // NORMAL mode copies the RaldaNor result under the SDF root element and transforms the
            // whole SDF; a null result leaves the SDF unchanged.
            addNode(sdfDocument, nodeResult);
            targetNode = sdfDocument;
            break;
        case REST:
            // REST mode transforms only the child node that OutputUtils picks from the result,
            // leaving the SDF out of the output.
            targetNode = OutputUtils.getResultChildNode(nodeResult);
            break;
        default:
            // Any other mode transforms the SDF without the result attached.
            targetNode = sdfDocument;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    new StringBuilder("Target node (") //$NON-NLS-1$
                            .append(targetNode.getNodeName()).append(")") //$NON-NLS-1$
                            .toString());
        }

        return targetNode;
    }

    /**
     * Transforms the node and writes the result to the output stream.
     * 
     * @param request
     *            the Servlet request.
     * @param response
     *            the Servlet response.
     * @param node
     *            the node to transform (either Document or Node)
     * @param execInfo
     *            the execution info
     * @param outputStream
     *            the servlet output stream.
     * 
     * @throws Exception
     *             if the transformation fails
     */
    private void transformNode(HttpServletRequest request,
            HttpServletResponse response, Node node, ExecutionInfo execInfo,
            OutputStream outputStream) throws Exception {
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    new StringBuilder("Transforming node: output mode ") //$NON-NLS-1$
                            .append(execInfo.outputMode.name()).toString());
        }

        // Both branches pass the request and the response to the transformer under these keys; the
        // remaining keys depend on the output mode.
        Map<String, Object> params = new HashMap<>();
        params.put("transformer.request", request); //$NON-NLS-1$
        params.put("transformer.response", response); //$NON-NLS-1$
        // For requests without _uri this is the NORMAL default, which matches the mode
        // getTargetNode used.
        if (execInfo.outputMode == OutputMode.REST) {
            Node contentNode = OutputUtils.getOutputContentNode(node);
            // The content node is the transformation input, and the request file is its system
            // identifier, so relative references resolve against that file.
            params.put("transformer.doc.in", new DOMSource( //$NON-NLS-1$
                    contentNode, ServerUtils.getFileFromRequest(request)));

            Properties preferredProperties = new Properties();
            // The serialization method follows the action's result type, as mapped by
            // XMLUtils.findMethod.
            preferredProperties.setProperty("method", //$NON-NLS-1$
                    XMLUtils.findMethod(execInfo.resultType));

            // A known content name can supply a media type guessed from its name; if nothing is
            // guessed, the property stays unset.
            if (!Utils.isVoid(execInfo.contentName)) {
                String mediaType = RaldaNorURLConnection
                        .guessContentTypeFromName(execInfo.contentName);
                if (!Utils.isVoid(mediaType)) {
                    preferredProperties.setProperty("media-type", mediaType); //$NON-NLS-1$
                }
            }

            params.put("transformer.preferred.out.props", //$NON-NLS-1$
                    preferredProperties);
            // REST output goes through multiTransform, with the whole target node as argument and
            // the content-node source in the params.
            createDocTransformer().multiTransform(node, params,
                    new StreamResult(outputStream));
            // Records as the text true or false whether the produced content type is markup, so by
            // default a trailing XML comment lands only in markup; text/html;charset=UTF-8 gives
            // true, application/pdf gives false.
            request.setAttribute(EF_TIMING,
                    isXmlContent(response.getContentType()));
        } else {
            // NORMAL output passes the detected browser properties to the XSLT as stylesheet
            // parameters.
            BrowserInfo info = DetectBrowser.parse(request);
            Properties p = new Properties();

            info.writeTo(p);

            params.put("transformer.xsl.parameters", p); //$NON-NLS-1$

            // apply the XSLT
            createDocTransformer().transform(node, params,
                    new StreamResult(outputStream));
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("document transformed"); //$NON-NLS-1$
        }
    }

    /**
     * States whether the specified content type is an XML content type or not.
     * 
     * @param contentType
     *            the content type
     * 
     * @return true if the specified content type is an XML content type or not,
     *         false otherwise
     */
    private static String isXmlContent(String contentType) {
        // Uses substring tests, so a suffix such as a charset does not matter; the result is
        // returned as text because it is stored as a request attribute that is read back as a
        // String.
        boolean isXmlContent = contentType.contains("text/xml") //$NON-NLS-1$
                || contentType.contains("text/html") //$NON-NLS-1$
                || contentType.contains("application/xhtml+xml"); //$NON-NLS-1$

        return String.valueOf(isXmlContent);
    }

    /**
     * Bind the user to the current context, if needed
     * 
     * @param request
     *            the HTTP request
     * @param execInfo
     *            the execution info
     */
    private static void bindUserToCurrentContext(HttpServletRequest request,
            ExecutionInfo execInfo) {
        // Only an unbound context gets the user resolved from the request and the agent ID; an
        // existing user is kept.
        if (ContextUtils.getContext().getUser() == null) {
            ContextUtils.getContext().setUser(
                    ServerUtils.getUserFrom(request, execInfo.agentID));
        }
    }

    /**
     * Applies the ACL to the document owning the specified node.
     * 
     * @param request
     *            the HTTP request
     * @param node
     *            the node whose document gets the ACL applied
     * @param execInfo
     *            the execution info
     */
    private void applyACL(HttpServletRequest request, Node node,
            ExecutionInfo execInfo) {
        // Resolves the user from the request independently of the context binding and stores the
        // username in execInfo.
        execInfo.username = ServerUtils.getUserFrom(request, execInfo.agentID)
                .getUsername();
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    new StringBuilder("applying ACL to Document for username (") //$NON-NLS-1$
                            .append(execInfo.username).append(")").toString()); //$NON-NLS-1$
        }

        AuthorizationManager manager = locate(AuthorizationManager.class);
        // The ACL is applied to the whole owning document, even when only a REST child node will
        // be output, using the calling plugin path from the context.
        Document document = node instanceof Document ? (Document) node : node
                .getOwnerDocument();
        manager.applyACL(document, execInfo.username, ContextUtils.getContext()
                .getCallingPluginPath());
    }

    /**
     * Calls the right RaldaNor services method.
     * 
     * @param request current HTTP request
     * @param response current HTTP response
     * @param document the SDF document
     * @param execInfo the execution info
     * 
     * @return the Node result from RaldaNor
     * 
     * @throws Exception if an error occurs calling RaldaNor
     */
    @Traced
    private Node callRaldaNor(HttpServletRequest request,
            HttpServletResponse response, Document document,
            ExecutionInfo execInfo) throws Exception {
        // The SDF must hold exactly one ef:agent element anywhere in the document; zero or several
        // lead to an error page and an IllegalStateException.
        NodeList list = document.getElementsByTagName("ef:agent"); //$NON-NLS-1$
        int length = list.getLength();
        if (length == 1) {
            Element agent = (Element) list.item(0);
            // The agent ID is stored first because bindUserToCurrentContext and applyACL need it
            // later.
            execInfo.agentID = agent.getAttribute("id"); //$NON-NLS-1$

            // Checks for _service and _uri parameters
            String service = request.getParameter(SERVICE);
            // isService and isUri are independent and may both be true; in that case the service
            // parameter builds the URI, but the _uri rules for actions and output still apply.
            boolean isService = !Utils.isVoid(service);
            String uri = request.getParameter(URI);
            execInfo.isUri = !Utils.isVoid(uri);

            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        new StringBuilder("agent (") //$NON-NLS-1$
                                .append(execInfo.agentID)
                                .append("), service (") //$NON-NLS-1$
                                .append(service).append("), uri (") //$NON-NLS-1$
                                .append(uri).append(")").toString()); //$NON-NLS-1$
            }

            Node node = null;
            // With neither parameter, RaldaNor processes with a null URI and no embed or vroot
            // expansion happens beforehand.
            if (isService || execInfo.isUri) {
                String serviceID = Utils.uriToService(service);
                fillLoggingContext(execInfo.isUri, uri, isService, serviceID);
                // Service embeds and rfb vroots are expanded before processing, and only for a
                // pure _service request whose service ID is not empty.
                if (!execInfo.isUri && !Utils.isVoid(serviceID)) {
                    // Expand embed nodes
                    EmbedExpander.expandServiceEmbeds(agent, serviceID,
                            (String) request
                                    .getAttribute("ef.current.dom.path")); //$NON-NLS-1$
                    getLog().debug("embedded nodes expanded"); //$NON-NLS-1$
                    expandServiceVroot(agent, serviceID);
                    getLog().debug("vroot attribute expanded"); //$NON-NLS-1$
                }

                // A service name is turned into a URI together with the agent ID; otherwise the
                // _uri value is used unchanged.
                execInfo.realUri = isService ? Utils.serviceToUri(
                        execInfo.agentID, service) : uri;
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            new StringBuilder("calling RaldaNor with (") //$NON-NLS-1$
                                    .append(execInfo.realUri).append(")") //$NON-NLS-1$
                                    .toString());
                }

                // Add attributes needed by services
                addRequestAttributes(request);

                // The last argument is true only when no _service parameter was given.
                node = getRaldaNor().process(execInfo.realUri, request,
                        response, !isService);

                // After a _uri request, each service listed as ef:service-update in the result's
                // document is expanded again in the SDF agent, unless the action targets REST
                // output.
                if (node != null && execInfo.isUri) {
                    // get the action of the parent url node
                    ActionInfo actionInfo = OutputUtils.getAction(request,
                            execInfo.realUri, node);
                    if (ServerUtils.getTargetOutputMode(request, actionInfo) != OutputMode.REST) {
                        //
                        // post-service-update
                        // Expand embed nodes
                        //
                        getLog().debug("calling post-service-update"); //$NON-NLS-1$
                        Document document1 = node.getOwnerDocument();
                        NodeList nl = document1
                                .getElementsByTagName("ef:service-update"); //$NON-NLS-1$
                        int l = nl.getLength();
                        // Each listed id is looked up in the SDF agent, not in the result
                        // document; ids without a matching service are ignored by
                        // expandServiceVroot.
                        for (int i = 0; i < l; i++) {
                            Element serviceUpdateElement = (Element) nl.item(i);
                            String serviceUpdateID = serviceUpdateElement
                                    .getAttribute("id"); //$NON-NLS-1$
                            getLog().debug(
                                    new StringBuilder("serviceID (") //$NON-NLS-1$
                                            .append(serviceUpdateID)
                                            .append(")").toString()); //$NON-NLS-1$
                            EmbedExpander.expandServiceEmbeds(agent,
                                    serviceUpdateID
                            );
                            expandServiceVroot(agent, serviceUpdateID);
                        }
                        getLog().debug("called post-service-update"); //$NON-NLS-1$
                    }
                }
            } else {
                RaldaNor raldaNor = getRaldaNor();
                node = raldaNor.process(null, request, response, false);
            }

            // Variable embeds are expanded for every request after processing, whatever parameters
            // were given.
            EmbedExpander.expandVariableEmbeds(agent, request);

            if (execInfo.isUri) {
                // extract the action information (null is expected with empty
                // or invalid definitions)
                ActionInfo actionInfo = OutputUtils.getAction(request,
                        execInfo.realUri, node);

                // Result type, content mode, content name, encoding and output mode come from the
                // action here; a null action falls back to defaults inside updateExecInfo.
                updateExecInfo(request, execInfo, actionInfo);
            }

            // SDF providers are expanded unless this is a _uri request in REST mode, where the SDF
            // is not part of the output.
            if (!execInfo.isUri
                    || execInfo.outputMode != OutputMode.REST) {
                // Expand SDF providers
                ServiceProviderExpander.expandServiceProviders(agent);
            }

            return node;
        } else if (length > 1) {
            // The error page is written before the exception is thrown; doService catches the
            // exception, which stops the rest of the pipeline.
            error(request, response,
                    "Your SDF contains more than one ef:agent root tag"); //$NON-NLS-1$
            throw new IllegalStateException(
                    "Your SDF contains more than one ef:agent root tag"); //$NON-NLS-1$
        }

        // Reached only when the document has no ef:agent element.
        error(request, response, "Your SDF doesn't contain root ef:agent tag"); //$NON-NLS-1$
        throw new IllegalStateException(
                "Your SDF doesn't contain root ef:agent tag"); //$NON-NLS-1$
    }

    /**
     * Updates the execution info data with the action information
     * 
     * @param request
     *            the HTTP request
     * @param execInfo
     *            the execution info to update
     * @param actionInfo
     *            the action information to use for update
     */
    private static void updateExecInfo(HttpServletRequest request,
            ExecutionInfo execInfo, ActionInfo actionInfo) {
        // Response properties from the context can supply a content name that overrides the
        // action's.
        ResponseProperties respProps = ContextUtils.getContext()
                .getResponseProperties();
        // Without an action the result type is text/html and the content mode is null, so no
        // disposition header is set.
        execInfo.resultType = actionInfo != null ? actionInfo.outputType()
                : "text/html"; //$NON-NLS-1$

        execInfo.contentMode = actionInfo != null ? actionInfo.contentMode()
                : null;

        execInfo.contentName = respProps.getContentName();
        // A name set on the response properties takes priority; the action's name is only a
        // fallback.
        if (execInfo.contentName == null) {
            execInfo.contentName = actionInfo != null ? actionInfo
                    .contentName() : null;
        }

        // Without an action, the name of the platform default charset is used.
        execInfo.encoding = actionInfo != null ? actionInfo.encoding()
                : Utils.getDefaultCharset().name();

        // The output mode is decided by ServerUtils from the request and the action, which may be
        // null here.
        execInfo.outputMode = ServerUtils.getTargetOutputMode(request,
                actionInfo);
    }

    /**
     * Appends a copy of the node to the document element of the SDF document.
     * 
     * @param sdfDocument
     *            the SDF document
     * @param node
     *            the node to add to Document.
     */
    private static void addNode(Document sdfDocument, Node node) {
        // A null result adds nothing, so the SDF is transformed as it was loaded.
        if (node != null) {
            Element efAgent = sdfDocument.getDocumentElement();
            // clone the node and append it to the ef:agent element
            efAgent.appendChild(XMLUtils.cloneNode(node, sdfDocument));
        }
    }

    /**
     * Add attributes required by some services to work correctly.
     * 
     * @param request
     *            request
     */
    private static void addRequestAttributes(HttpServletRequest request) {
        // Set before every RaldaNor.process call that has a service or a URI; the path with no
        // parameters does not set them.
        request.setAttribute("add.profile", Boolean.TRUE); //$NON-NLS-1$
        request.setAttribute("add.metadata", Boolean.FALSE); //$NON-NLS-1$
    }

    /**
     * Expands any option of type rfb in the request service, by translating its
     * vrootUri to the correct vroot id and vroot spooler.
     * 
     * @param agent
     *            the agent containing the request service
     * @param serviceId
     *            the service ID to check
     */
    private static void expandServiceVroot(Element agent, String serviceId) {
        // An unknown service ID ends the method without changes.
        Element service = findService(agent, serviceId);
        if (service == null) {
            return;
        }

        // Searches all ef:option descendants of the service, at any depth.
        NodeList options = service.getElementsByTagName("ef:option"); //$NON-NLS-1$
        int length = options.getLength();
        for (int i = 0; i < length; i++) {
            Element optionElement = (Element) options.item(i);
            if (isRfb(optionElement)) {
                String optionId = optionElement.getAttribute("id"); //$NON-NLS-1$
                String vrootUri = optionElement.getAttribute("vrootUri"); //$NON-NLS-1$
                String plugin = optionElement.getAttribute("plugin"); //$NON-NLS-1$
                String target = optionElement.getAttribute("target"); //$NON-NLS-1$

                getLog().debug(
                        new StringBuilder("found option id (") //$NON-NLS-1$
                                .append(optionId)
                                .append(") needs translation for vrootUri (") //$NON-NLS-1$
                                .append(vrootUri).append(")").toString()); //$NON-NLS-1$

                getLog().debug(
                        new StringBuilder("calling RaldaNor service sdf (") //$NON-NLS-1$
                                .append(RFB_CREATE_VROOT_SDF).append("), uri (") //$NON-NLS-1$
                                .append(RFB_CREATE_VROOT_URI) //$NON-NLS-1$
                                .append("), with vrootUri (").append(vrootUri) //$NON-NLS-1$
                                .append("), plugin (").append(plugin) //$NON-NLS-1$
                                .append("), target (").append(target).append(")") //$NON-NLS-1$ //$NON-NLS-2$
                                .toString());

                // Only non-empty option attributes become parameters, each as a one-element array;
                // _actionid is always submit.
                Map<String, String[]> parameters = new HashMap<>();
                if (!Utils.isVoid(vrootUri)) {
                    parameters.put("vrootUri", new String[] { vrootUri }); //$NON-NLS-1$
                }

                if (!Utils.isVoid(plugin)) {
                    parameters.put("plugin", //$NON-NLS-1$
                            new String[] { plugin });
                }

                if (!Utils.isVoid(target)) {
                    parameters.put("target", new String[] { target }); //$NON-NLS-1$
                }

                parameters.put("_actionid", new String[] { "submit" }); //$NON-NLS-1$ //$NON-NLS-2$

                // The service is called once for each rfb option, and its result is read before
                // that option is updated.
                ServiceCaller caller = ServiceCallerFactory.newCaller(
                        RFB_CREATE_VROOT_SDF, RFB_CREATE_VROOT_URI).execute(
                        parameters);
                Node result = caller.getResult();

                // The result is serialized only when debug logging is on; a serialization failure
                // is logged as a warning and does not stop the expansion.
                if (getLog().isDebugEnabled()) {
                    try {
                        getLog().debug(
                                new StringBuilder("service sdf (") //$NON-NLS-1$
                                        .append(RFB_CREATE_VROOT_SDF)
                                        .append("), uri (") //$NON-NLS-1$
                                        .append(RFB_CREATE_VROOT_URI) //$NON-NLS-1$
                                        .append("), with vrootUri (") //$NON-NLS-1$
                                        .append(vrootUri).append("), plugin (") //$NON-NLS-1$
                                        .append(plugin).append("), target (") //$NON-NLS-1$
                                        .append(target).append(") ") //$NON-NLS-1$
                                        .append("returned: (") //$NON-NLS-1$
                                        .append(XMLUtils.nodeToString(result))
                                        .append(")").toString()); //$NON-NLS-1$
                    } catch (IOException | TransformerException e) {
                        getLog().warn(
                                new StringBuilder(
                                        "unable to print output from service sdf (") //$NON-NLS-1$
                                        .append(RFB_CREATE_VROOT_SDF)
                                        .append("), uri (") //$NON-NLS-1$
                                        .append(RFB_CREATE_VROOT_URI) //$NON-NLS-1$
                                        .append("), with vrootUri (") //$NON-NLS-1$
                                        .append(vrootUri).append("), plugin (") //$NON-NLS-1$
                                        .append(plugin).append("), target (") //$NON-NLS-1$
                                        .append(target).append(")").toString(), //$NON-NLS-1$
                                e);
                    }

                }

                // Only the first ef:vroot in the result is used; without one, the option keeps its
                // attributes and only a warning is logged.
                Element vrootElement = XMLUtils.getFirstElementByTagName(result,
                        "ef:vroot"); //$NON-NLS-1$
                if (vrootElement == null) {
                    getLog().warn(
                            new StringBuilder(
                                    "no vroot returned by service sdf (") //$NON-NLS-1$
                                    .append(RFB_CREATE_VROOT_SDF)
                                    .append("), uri (") //$NON-NLS-1$
                                    .append(RFB_CREATE_VROOT_URI) //$NON-NLS-1$
                                    .append("), for vrootUri (") //$NON-NLS-1$
                                    .append(vrootUri).append("), plugin (") //$NON-NLS-1$
                                    .append(plugin).append("), target (") //$NON-NLS-1$
                                    .append(target).append(") on option id (") //$NON-NLS-1$
                                    .append(optionId).append(")").toString()); //$NON-NLS-1$
                } else {
                    String vrootId = vrootElement.getAttribute("id"); //$NON-NLS-1$
                    String vrootSpooler = vrootElement
                            .getAttribute("spooler"); //$NON-NLS-1$

                    getLog().debug(
                            new StringBuilder("adding attributes vroot-id (") //$NON-NLS-1$
                                    .append(vrootId)
                                    .append(") and vroot-spooler (") //$NON-NLS-1$
                                    .append(vrootSpooler)
                                    .append(") on option id (") //$NON-NLS-1$
                                    .append(optionId).append(")").toString()); //$NON-NLS-1$
                    // The vroot id and spooler are copied onto the option as vroot-id and
                    // vroot-spooler, replacing any earlier values.
                    optionElement.setAttribute("vroot-id", vrootId); //$NON-NLS-1$
                    optionElement.setAttribute("vroot-spooler", vrootSpooler); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Return true if the specified option element has type 'rfb'
     * 
     * @param optionElement
     *            the option element to check
     * 
     * @return true if type 'rfb', false otherwise
     */
    private static boolean isRfb(Element optionElement) {
        // An exact, case-sensitive match; a missing type attribute gives an empty string and
        // therefore false.
        return "rfb".equals(optionElement.getAttribute("type")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Find service element from ef:agent tag
     * 
     * @param agent
     *            ef:agent node
     * @param service
     *            service to find
     * 
     * @return service element or null if not found
     */
    private static Element findService(Element agent, String service) {
        Element result = null;

        // Returns the first ef:service in document order whose id equals the given value; a null
        // value never matches, because equals(null) is false.
        NodeList services = agent.getElementsByTagName("ef:service"); //$NON-NLS-1$
        int length = services.getLength();
        for (int i = 0; i < length; i++) {
            Element serviceElement = (Element) services.item(i);
            if (serviceElement.getAttribute("id").equals(service)) { //$NON-NLS-1$
                result = serviceElement;
                break;
            }
        }

        return result;
    }

    /**
     * Sets the logging context information needed for log purposes.
     * 
     * @param isUri
     *            whether the URI parameter is set
     * @param uri
     *            the value for the URI parameter
     * @param isService
     *            whether the service parameter is set
     * @param service
     *            the value for the service parameter
     */
    private static void fillLoggingContext(boolean isUri, String uri,
            boolean isService, String service) {
        // The uri key holds the _uri value when one is given and otherwise the service ID, so the
        // logs always get a uri entry.
        if (isUri) {
            LoggingContext.getCurrentLoggingContext().add("uri", //$NON-NLS-1$
                    uri);
        } else {
            LoggingContext.getCurrentLoggingContext().add("uri", //$NON-NLS-1$
                    service);
        }

        // The service key is added only for _service requests.
        if (isService) {
            LoggingContext.getCurrentLoggingContext().add(
                    "service", service); //$NON-NLS-1$
        }
    }

    /**
     * Creates the Document from the File found in the request.
     * 
     * @param request
     *            HTTP request
     * 
     * @return the Document representation of the resource
     */
    private Document createDocument(HttpServletRequest request) {
        String file = ServerUtils.getFileFromRequest(request, false);
        Document SDF = null;
        // Checked before parsing; addIgnorableErrors marks this exception type, so doService
        // renders it without logging it.
        if (Utils.isVoid(file)) {
            throw new RaldaNorProcessException(new StringBuilder(
                    "No filename found for URI '").append(request //$NON-NLS-1$
                    .getRequestURI()).append("'").toString()); //$NON-NLS-1$
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    new StringBuilder("found document '") //$NON-NLS-1$
                            .append(file).append("'").toString()); //$NON-NLS-1$
        }

        try {
            SDF = getDocumentFromRequest(request, file);
            // Normalizing merges adjacent text nodes before any tag lookups run on the SDF.
            SDF.normalize();
            // Runs after loading and reads the ef.current.dom.path attribute from the request.
            addDocumentPathToLoggingContext(request);
        } catch (DocumentCreateException dce) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Couldn't create Document", dce);
            }
            // Each parse failure is logged with its cause and rethrown as
            // RaldaNorProcessException, with a generic message and no cause attached.
            throw new RaldaNorProcessException(
                    "Could not load Document from specified resource");
        } catch (SAXException sax) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Document isn't valid", sax);
            }
            throw new RaldaNorProcessException(
                    "Specified resource is not a valid XML");
        } catch (IOException ioe) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Document gave I/O error", ioe);
            }
            throw new RaldaNorProcessException(
                    "Specified resource gave an I/O error during XML parsing");
        }

        return SDF;
    }

    /**
     * Adds the SDF path to the logger context
     * 
     * @param request
     *            the HTTP request from which it is possible to read the SDF
     *            path
     */
    private static void addDocumentPathToLoggingContext(HttpServletRequest request) {
        // Stores the ef.current.dom.path request attribute under the sdf key; the value is null if
        // the attribute is absent.
        LoggingContext
                .getCurrentLoggingContext()
                .add("sdf", //$NON-NLS-1$
                        request.getAttribute("ef.current.dom.path")); //$NON-NLS-1$
    }

    /**
     * Starts measuring the elapsed time to serve the HTTP request, if needed.
     * 
     * @param request
     *            the HTTP request
     * 
     * @return the moment (in milliseconds) when the request was received
     */
    private static long startTiming(HttpServletRequest request) {
        // A result of 0 means timing was off when the request started.
        long time = 0;
        if (shouldWriteTimingComment(request)) {
            time = System.currentTimeMillis();
        }

        return time;
    }

    /**
     * Reads Proxy and HTTP authentication headers. If available, copies them to
     * cookies so that the applet can read them.
     * 
     * @param request
     *            the HTTP request
     * @param response
     *            the HTTP response
     */
    private static void addRaldaNorAppletCookies(HttpServletRequest request,
            HttpServletResponse response) {
        // The raw header value becomes the cookie value; with a max age of -1, the cookie lasts
        // for the browser session.
        String authorization = request.getHeader("Authorization"); //$NON-NLS-1$
        if (!Utils.isVoid(authorization)) {
            Cookie c = new Cookie("EF_AUTH_COOKIE", authorization); //$NON-NLS-1$
            c.setMaxAge(-1);
            c.setPath("/"); //$NON-NLS-1$
            // Both cookies are HttpOnly and carry a secure flag that matches the request's
            // transport.
            c.setHttpOnly(true);
            c.setSecure(request.isSecure());
            response.addCookie(c);
        }

        // The proxy header is handled the same way under its own cookie name; either header may be
        // absent independently of the other.
        authorization = request
                .getHeader("Proxy-Authorization"); //$NON-NLS-1$
        if (!Utils.isVoid(authorization)) {
            Cookie c = new Cookie("EF_PROXY_COOKIE", authorization); //$NON-NLS-1$
            c.setMaxAge(-1);
            c.setPath("/"); //$NON-NLS-1$
            c.setHttpOnly(true);
            c.setSecure(request.isSecure());
            response.addCookie(c);
        }
    }

    /**
     * Returns true if the specified HTTP request is a WebService interface
     * request, false otherwise
     * 
     * @param request
     *            the HTTP request
     * 
     * @return true if the specified HTTP request is a WebService interface
     *         request, false otherwise
     */
    private static boolean isWebService(HttpServletRequest request) {
        String queryString = request.getQueryString();
        // Null or empty query strings never match, and the prefix test is case-sensitive.
        if (!Utils.isVoid(queryString)
                && (queryString.startsWith(WS_QUERY_REQUEST))) {
            return true;
        }

        return false;
    }

    /**
     * Writes the web service descriptor file
     * 
     * @param request
     *            the HTTP request
     * @param response
     *            the HTTP response
     * @throws IOException
     *             if a network error occurs
     */
    private static void writeEFWS(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String url = request.getRequestURL().toString();

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    new StringBuilder("EFWS request - Request URL (") //$NON-NLS-1$
                            .append(url).append(")").toString()); //$NON-NLS-1$
        }

        // Starts empty so that, if the root URL cannot be built, the end point falls back to the
        // bare path /efws/RaldaNorWS.
        StringBuffer urlSB = new StringBuffer();
        try {
            urlSB = ServerUtils.getRootContextUrl(request);
        } catch (MalformedURLException mue) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Error in the request URL", mue);
            }
        }

        // The fixed end-point path is appended to the context root URL.
        urlSB.append("/efws/RaldaNorWS");
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    new StringBuilder("EFWS request - End point URL (") //$NON-NLS-1$
                            .append(urlSB.toString()).append(")").toString()); //$NON-NLS-1$
        }

        // The descriptor is written directly as text with status 200; only the end-point URL is
        // escaped for XML content.
        response.setContentType("text/xml");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().println(
                "<ef:ws xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" >");
        response.getWriter().println(
                new StringBuilder("<ef:end-point>") //$NON-NLS-1$
                        .append(Encode.forXmlContent(urlSB.toString()))
                        .append("</ef:end-point>").toString()); //$NON-NLS-1$
        response.getWriter().println("</ef:ws>");
        response.getWriter().flush();
    }

    // ----------------- Local classes --------------------------

    /**
     * Represents all the information needed while processing the request
     * 
     */
    class ExecutionInfo {

        // ---------------- Instance variables ----------------------

        private String realUri;

        /**
         * True when the _uri parameter is non-empty; it gates updateExecInfo, the post-service
         * updates and the output mode that getTargetNode uses.
         */
        boolean isUri;

        /**
         * Filled by applyACL and used there as the subject of the ACL.
         */
        private String username;

        /**
         * Id attribute of the single ef:agent element, set first in callRaldaNor.
         */
        private String agentID;

        /**
         * Starts as NORMAL and is replaced only by updateExecInfo.
         */
        OutputMode outputMode = OutputMode.NORMAL;

        /**
         * MIME type given to setContentType and used to choose the REST serialization method.
         */
        private String resultType;

        /**
         * Non-null only when an action supplies it; with REST output it triggers the
         * Content-Disposition header.
         */
        private ContentMode contentMode;

        /**
         * Filename used in the disposition header and for guessing the REST media type.
         */
        private String contentName;

        /**
         * Character encoding set on the response and used to encode the timing comment.
         */
        private String encoding;

        /**
         * Default constructor.
         */
        ExecutionInfo() {
        }
    }

    // ---------------- Static initialization -------------------

    static {
        // Built once when the class is initialized; the leading newline puts the comment on its
        // own line after the body, and doService fills the five %d slots.
        COMMENT = new StringBuilder(
                "\n<!-- This page was served in %d [doc %d, ef %d, acl %d, xsl %d] milliseconds by RaldaNor ") //$NON-NLS-1$
                .append(Version.VERSION).append(" -->").toString(); //$NON-NLS-1$
    }
}
