/*
 * Builds the XML error page for a failed request and hands it to the inherited XSLT pipeline.
 * createXMLSource first has getDocument create a new empty DOM, stored on the request as
 * "ef.current.dom", with an ef:system-error element and, unless the request is a web-service call,
 * an xml-stylesheet processing instruction pointing at the error layout. addErrors then fills that
 * element with the request URI, the message and, when an exception is present, its stack trace,
 * and passes the document to the authorization manager. createTransformationParams adds the
 * detected browser details to the XSL parameter Properties.
 */
package com.raldanor.server;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * System Error handler servlet.
 * <br/>
 * Prepare an XML document containing the error message.
 */
public class ErrorHandlerServlet extends XSLTServlet {

    /**
     * Holds a ${EF_ROOT} placeholder that getErrorLayoutURI expands through Utils.expand; it is
     * used only when the ef.error.layout property is not set.
     */
    private static final String DEFAULT_LAYOUT = getDefaultLayout();

    private static String getDefaultLayout() {
        return "${EF_ROOT}" + File.separator + "lib" + File.separator
                + "xsl" + File.separator + "com.raldanor.error.xsl";
    }

    /** Error message atttribute name. */
    private static final String SERVLET_ERROR_MSG = "javax.servlet.error.message"; //$NON-NLS-1$

    /** Error demanded URI attribute name.. */
    final static String SERVLET_ERROR_URI = "javax.servlet.error.request_uri"; //$NON-NLS-1$

    /**
     * Qualified names carrying the ef prefix, passed to createElementNS with the RaldaNor
     * namespace URI, so the prefix becomes part of each element's name.
     */
    final static String EF_SYSTEM_ERROR = "ef:system-error"; //$NON-NLS-1$

    final static String REQUEST_URI_ATTR = "request-uri"; //$NON-NLS-1$

    final static String EF_MESSAGE = "ef:message"; //$NON-NLS-1$

    final static String EF_DETAILS = "ef:details"; //$NON-NLS-1$

    @Override
    protected DOMSource createXMLSource(final HttpServletRequest req) throws IOException, SAXException {
        // getDocument must run before addErrors, because addErrors takes the first ef:system-error
        // element and dereferences it without a null check.
        final Document document = getDocument(req);
        addErrors(document, req);

        return createSource(req, document);
    }

    private DOMSource createSource(final HttpServletRequest req, final Document document) {
        // The second DOMSource argument is the system id; it stays null when the request has no
        // "ef.current.dom.path" attribute.
        final String publicId = (String) req.getAttribute("ef.current.dom.path"); //$NON-NLS-1$
        return new DOMSource(document, publicId);
    }

    private String getRequestURI(final HttpServletRequest req) {
        final String requestURI = (String) req.getAttribute(ErrorHandlerServlet.SERVLET_ERROR_URI);
        if (getLog().isDebugEnabled()) {
            getLog().debug("requestURI (" + requestURI + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return requestURI;
    }

    private String getErrorMessage(final HttpServletRequest req) {
        String errorMessage = (String) req.getAttribute(ErrorHandlerServlet.SERVLET_ERROR_MSG);
        if (getLog().isDebugEnabled()) {
            getLog().debug("detailsMessage (" + errorMessage + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // A missing message becomes the empty string, so createErrorMessageInnerNode builds an
        // empty text node instead of working on null.
        if (errorMessage == null) {
            errorMessage = "";
        }
        return errorMessage;
    }

    private Throwable getThrowable(final HttpServletRequest req) {
        final Throwable throwable = (Throwable) req.getAttribute("javax.servlet.error.exception"); //$NON-NLS-1$
        if (getLog().isDebugEnabled()) {
            getLog().debug("throwable (" + throwable + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return throwable;
    }

    @Override
    protected Source createXSLSource(final HttpServletRequest request) {
        // No stylesheet source is given here; the only layout reference this class adds is the
        // xml-stylesheet processing instruction inside the document.
        return null;
    }

    @Override
    protected Map<String, Object> createTransformationParams(final DOMSource xmlSource, final HttpServletRequest request, final Source xslSource) {
        final Map<String, Object> params = super.createTransformationParams(xmlSource, request, xslSource);

        // The XSL parameters live in one Properties object under this key; when the parent
        // supplies none, a new one is created and stored so the browser details have somewhere to
        // go.
        Properties p = (Properties) params.get("transformer.xsl.parameters"); //$NON-NLS-1$

        if (p == null) {
            p = new Properties();
            params.put("transformer.xsl.parameters", p); //$NON-NLS-1$
        }

        // The browser details parsed from the request are written into the same Properties object
        // that is held in params.
        BrowserInfo info = DetectBrowser.parse(request);
        info.writeTo(p);

        return params;
    }

    // ==========================================================================
    //
    // Private Routines
    //
    // ==========================================================================

    private void addErrors(final Document document, final HttpServletRequest req) {
        final NodeList errors = document.getElementsByTagName(ErrorHandlerServlet.EF_SYSTEM_ERROR);
        // The document comes from getDocument, which has just appended one ef:system-error
        // element, so item(0) is that element.
        final Element error = (Element) errors.item(0);
        error.setAttribute(ErrorHandlerServlet.REQUEST_URI_ATTR, getRequestURI(req));

        Element messageElement = this.createErrorMessageElement(document, this.getErrorMessage(req));
        error.appendChild(messageElement);

        // Details are added only when the servlet exception attribute is set; the stack trace
        // becomes a single text node inside ef:details.
        if (getThrowable(req) != null) {
            final Element detailsElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", ErrorHandlerServlet.EF_DETAILS); //$NON-NLS-1$
            final Text detailsText = document.createTextNode(getStackTraceAsString(getThrowable(req)));
            detailsElement.appendChild(detailsText);
            error.appendChild(detailsElement);
        }

        // The ACL is applied after all children are appended so it sees the finished error
        // element; the document it returns is not used here.
        applyACL(document, req);
    }

    private Element createErrorMessageElement(Document document, final String message) {
        Element messageElement = null;

        Node messageInnerNode = this.createErrorMessageInnerNode(document, message);
        // A message parsed into an ef:error root is appended as it is, while anything else is
        // wrapped: "Disk full" becomes <ef:message>Disk full</ef:message>.
        if ("ef:error".equals(messageInnerNode.getNodeName())) { //$NON-NLS-1$
            messageElement = (Element) messageInnerNode;

        } else {
            messageElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", ErrorHandlerServlet.EF_MESSAGE); //$NON-NLS-1$
            messageElement.appendChild(messageInnerNode);
        }
        return messageElement;
    }

    private Node createErrorMessageInnerNode(Document document, final String message) {
        Node result = null;

        // Only messages containing "<ef:error " with a trailing space are parsed, so "<ef:error>"
        // with no attributes stays plain text. The parsed root is deep-copied into the error
        // document with importNode, and a parse failure is logged and falls through to the text
        // branch.
        if ((message != null) && message.contains("<ef:error ")) {
            try {
                result = document.importNode(createDocParser().parse(new InputSource(new StringReader(message))).getDocumentElement(), true);

            } catch (Exception e) {
                getLog().warn("Error message seems to contain XML, but an error occurred during parsing. Error message:\n" + message);
            }
        }
        
        // The fallback text node keeps any markup in the message as literal characters.
        if (result == null) {
            result = document.createTextNode(message);
        }
        
        return result;
    }

    /**
     * Create the System Error Document.
     * 
     * @return the System Error Document
     */
    private Document getDocument(final HttpServletRequest req) {
        final Document document = getCurrentDocument(req);
        final Element error = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", ErrorHandlerServlet.EF_SYSTEM_ERROR); //$NON-NLS-1$

        // The document was just created empty, so it has no root yet and the else branch makes
        // ef:system-error the root element.
        if (document.getDocumentElement() != null) {
            document.getDocumentElement().appendChild(error);
            if (getLog().isDebugEnabled()) {
                getLog().debug("appended system-error to: " + document.getDocumentElement()); //$NON-NLS-1$
            }

        } else {
            document.appendChild(error);
            getLog().debug("appended system-error to: root"); //$NON-NLS-1$
        }

        // Requests carrying EF_WEBSERVICE_REQUEST get no stylesheet instruction; all others get
        // one when a layout file can be found.
        if (isLayoutRequested(req)) {
            insertLayoutProcessingInstruction(document);

        } else {
            removeLayoutProcessingInstruction(document);
        }

        return document;
    }

    private void insertLayoutProcessingInstruction(final Document document) {
        final String layoutURI = getErrorLayoutURI();
        // When no usable layout exists, the document is left with no stylesheet instruction at
        // all.
        if (layoutURI != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("loaded system error layout (" + layoutURI + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // An existing instruction is removed first so the document holds at most one. The new
            // one goes before the first child so it precedes the root, e.g. type="text/xsl"
            // href="/srv/lib/xsl/com.raldanor.error.xsl".
            removeLayoutProcessingInstruction(document);

            final StringBuilder sb = new StringBuilder();
            sb.append("type=\"text/xsl\" ") //$NON-NLS-1$
                    .append("href=\"").append(layoutURI).append("\""); //$NON-NLS-1$ //$NON-NLS-2$

            final ProcessingInstruction piStylesheet =
                    document.createProcessingInstruction("xml-stylesheet", sb.toString()); //$NON-NLS-1$

            document.insertBefore(piStylesheet, document.getFirstChild());
        }
    }

    private String getErrorLayoutURI() {
        // The ef.error.layout property overrides the default. A path starting with "jar:" is
        // returned without any existence check; other paths are expanded and canonicalized,
        // falling back to the absolute path on IOException. They are returned only when the file
        // exists and is readable, otherwise null.
        final String path = Utils.getProperty("ef.error.layout", DEFAULT_LAYOUT); //$NON-NLS-1$
        if (!Utils.isVoid(path)) {

            if (path.startsWith("jar:")) {
                return path;

            }
            File file = new File(Utils.expand(path));

            try {
                file = file.getCanonicalFile();

            } catch (final IOException e) {
                file = file.getAbsoluteFile();
            }

            if (file.exists() && file.canRead()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    private void removeLayoutProcessingInstruction(final Document document) {
        final NodeList children = document.getChildNodes();
        // Only direct children of the document are scanned, and the loop stops after the first
        // matching instruction. The break also keeps the loop from reading the live NodeList after
        // the removal has shifted its indices.
        for (int i = 0, limit = children.getLength(); i < limit; i++) {
            final Node node = children.item(i);
            if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                final ProcessingInstruction pi = (ProcessingInstruction) node;
                if (pi.getTarget().equalsIgnoreCase("xml-stylesheet")) { //$NON-NLS-1$
                    document.removeChild(pi);
                    break;
                }
            }
        }
    }

    private Document getCurrentDocument(HttpServletRequest req) {
        final Document document = createDocParser().newDocument();
        // The new document is published on the request under "ef.current.dom" before it is filled.
        req.setAttribute("ef.current.dom", document); //$NON-NLS-1$
        getLog().debug("created empty document"); //$NON-NLS-1$
        return document;
    }

    private boolean isLayoutRequested(final HttpServletRequest request) {
        // Any value under this attribute, even "false", counts as a web-service request and
        // suppresses the layout.
        if (request.getAttribute("EF_WEBSERVICE_REQUEST") == null) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    private Document applyACL(final Document document, final HttpServletRequest request) {
        return authorizationManager().applyACL(
                document, this.getUsername(request),
                ContextUtils.getContext().getCallingPluginPath());
    }

    private String getUsername(final HttpServletRequest request) {
        final User user = ServerUtils.getUserFrom(request);
        // A request without a user yields a null username for the ACL check.
        return (user != null) ? user.getUsername() : null;
    }

    private AuthorizationManager authorizationManager() {
        return locate(AuthorizationManager.class);
    }

}
