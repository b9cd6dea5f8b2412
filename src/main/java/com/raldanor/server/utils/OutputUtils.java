package com.raldanor.server.utils;

import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that pick the relevant ef:result child and map it to an HTTP status.
 */
public  abstract class OutputUtils {

    /**
     * Exit codes: FORBIDDEN maps to 403, OK to 200, and any other value to 500.
     */
    public final static int FORBIDDEN = -1;

    public final static int OK = 0;

    public final static int INTERNAL_SERVER_ERROR = 1;

    /**
     * Locates the correct child element of the ef:result parameter
     * 
     * @param result
     *            ef:result element
     * @return the first ef:output, ef:login or ef:error child element, or
     *         null if none is found
     */
    static public Element getResultChildNode(final Node result) {
	Element child = null;
	if (result != null) {
	    final NodeList childList = result.getChildNodes();
	    final int length = childList.getLength();
	    // The loop stops at the first ef:output, ef:login or ef:error, so any later matching
	    // sibling is ignored.
	    for (int i = 0; i < length && child == null; i++) {
		final Node node = childList.item(i);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
		    final Element elem = (Element) node;
		    if ("ef:output".equals(elem.getTagName())) {
			// TODO manage multiple ef:output
			child = elem;
		    } else if ("ef:login".equals(elem.getTagName())) {
			child = elem;
		    } else if ("ef:error".equals(elem.getTagName())) {
			child = elem;
		    } else if (!discardedResultChild(elem)) {
			if (getLog().isWarnEnabled()) {
			    getLog().warn("found '" + elem.getTagName() + "' where not expected, as ef:result child");
			}
		    }
		}
	    }
	}
	// A missing child is logged but not thrown, so callers get null and must handle it.
	if (child == null) {
	    if (getLog().isErrorEnabled()) {
		getLog().error("Expected <ef:output>, or <ef:error>, or <ef:login> as <ef:result> child");
	    }
	}
	return child;
    }

    /**
     * Generates the status code to be used into the servlet response according
     * to output type and result document. In REST mode, the status code
     * reflects the exit code of the result; otherwise it is 200
     * 
     * @param outputMode
     *            output mode
     * @param responseVariant
     *            relevant Node from the action invocation response. Can be one
     *            of these: <ul>
     *            <li>{@code <ef:output>}</li>
     *            <li>{@code <ef:error>}</li>
     *            <li>{@code <ef:login>}</li>
     *            </ul>
     * @return the statusCode to be used : 200, 403, or 500
     */
    public static final int defineResponseStatusCode(final ActionInfo.OutputMode outputMode, final Node responseVariant) {
	final int statusCode;

	// Only REST mode maps exit codes to statuses; for example, exit-code="2" on ef:output gives
	// 500. Every other mode answers 200 whatever the result.
	if (outputMode == ActionInfo.OutputMode.REST) {
	    final int exitCode = decodeExitCode(responseVariant);
	    switch (exitCode) {
	    case FORBIDDEN:
		statusCode = HttpServletResponse.SC_FORBIDDEN; // 403
		break;
	    case OK:
		statusCode = HttpServletResponse.SC_OK; // 200
		break;
	    default:
		statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR; // 500
		break;
	    }
	} else {
	    statusCode = HttpServletResponse.SC_OK;// 200
	}

	return statusCode;
    }

    private static boolean discardedResultChild(final Element elem) {
	final String name = elem.getTagName();
	if ("ef:profile".equals(name) || "ef:metadata-ws".equals(name)) {
	    return true;
	}
	return false;
    }

    /**
     * Returns the correct node to get action result from
     * 
     * @param node
     *            the {@code <ef:output>} Element
     * @return the node itself if it is not an {@code <ef:output>} Element, a
     *         document fragment containing all its children except
     *         {@code <ef:stderr>} otherwise.
     */
    public static Node getOutputContentNode(final Node node) {
	Node contentNode = node;

	if ("ef:output".equals(node.getNodeName())) {
	    // remove ef:stderr
	    final DocumentFragment doc = node.getOwnerDocument().createDocumentFragment();
	    final NodeList childs = node.getChildNodes();
	    // childs is a live list, so each pass must take item(0) out of node, either by appending
	    // it to the fragment or by removing it, or the loop never ends.
	    while (childs.getLength() > 0) {
		final Node child = childs.item(0);
		if (child.getNodeType() == Node.ELEMENT_NODE && "ef:stderr".equals(child.getNodeName())) {
		    XMLUtils.removeNode(child);
		} else {
		    // A nested ef:output is flattened recursively the same way.
		    doc.appendChild(getOutputContentNode(child));
		}
	    }
	    // The emptied ef:output is detached from its document, and the caller receives the
	    // fragment in its place.
	    XMLUtils.removeNode(node);
	    contentNode = doc;
	}

	return contentNode;
    }

    /**
     * Obtain the action's information to handle the result
     * 
     * @param request
     *            the HttpServletRequest request
     * @param uri
     *            the ServiceDescriptor uri
     * @param result
     *            the action's result in DOM format
     * @return the action's information
     */
    public static ActionInfo getAction(final HttpServletRequest request, final String uri, final Node result) {
	// Explicit _uri and _actionid request parameters take precedence. Otherwise the action
	// attribute of the result child is used with the given uri.
	ActionInfo actionInfo = ServerUtils.getActionInfo(request.getParameter("_uri"),
		request.getParameter("_actionid"));
	if (actionInfo == null) {
	    actionInfo = ServerUtils.getActionInfo(uri, getActionName(OutputUtils.getResultChildNode(result)));
	}
	return actionInfo;
    }

    private static String getActionName(final Node output) {
	if (output != null) {
	    // The cast holds because getResultChildNode only returns Elements. An absent attribute
	    // gives "" rather than null.
	    return ((Element) output).getAttribute("action");
	}
	return null;
    }

    /**
     * targetNode must not be null. ef:output takes its code from the exit-code attribute, with OK
     * passed as the default; unknown tags count as INTERNAL_SERVER_ERROR.
     */
    public static int decodeExitCode(final Node targetNode) {
	int exitCode = OK;
	if ("ef:login".equals(targetNode.getNodeName())) {
	    exitCode = FORBIDDEN;
	} else if ("ef:error".equals(targetNode.getNodeName())) {
	    exitCode = INTERNAL_SERVER_ERROR;
	} else if ("ef:output".equals(targetNode.getNodeName())) {
	    final Element output = (Element) targetNode;
	    exitCode = XMLUtils.getAttributeAsInt(output, "exit-code", OK, getLog());
	} else {
	    if (getLog().isErrorEnabled()) {
		getLog().error("Unknow REST tag: '" + targetNode.getNodeName() + "'");
	    }
	    exitCode = INTERNAL_SERVER_ERROR;
	}
	return exitCode;
    }

    private static Log getLog() {
	return LogFactory.getLog(OutputUtils.class);
    }
}
