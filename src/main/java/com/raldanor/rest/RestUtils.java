package com.raldanor.rest;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.authorization.CentralAuthority;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers shared by the REST layer. Holds the descriptor paths for each REST area.
 */
public final class RestUtils {

	/**
	 * Common GRID_SDF expressed in template style
	 **/
	public static final String GRID_SDF = "${EF_ROOT}/plugins/grid/WEBAPP/lib/xml"
			+ "/com.raldanor.grid.xml";

	/**
	 * Common FM_SDF expressed in template style
	 **/
	public static final String FM_SDF = "${EF_ROOT}/plugins/fm/WEBAPP/lib/xml"
			+ "/com.raldanor.fm.xml";

	/**
	 * Common REST_SDF expressed in template style
	 **/
	public static final String REST_SDF = "${EF_ROOT}/plugins/rest/lib/xml"
			+ "/com.efportal.rest.xml";

	/**
	 * Common INTERACTIVE_SDF expressed in template style
	 **/
	public static final String INTERACTIVE_SDF = "${EF_ROOT}/plugins/interactive"
			+ "/WEBAPP/lib/xml/com.raldanor.interactive.xml";

	/**
	 * Log
	 */
	private static final Log LOG = LogFactory.getLog("RestAPI");

    /**
     * Cache for PathInfos included in the ServletPath expressed as a /(system|grid|fm|rest|interactive)
     * and their corresponding descriptors
     */
    private final static Map<String, String> PATH_TRANSLATED_MAP
            = new HashMap<String, String>();

    static {
        // Paths are expanded once, when the class loads; later changes to what they expand to are
        // not picked up.
        PATH_TRANSLATED_MAP.put(
                "system",
                Utils.expand(CentralAuthority.SYSTEM_SDF));
        PATH_TRANSLATED_MAP.put(
                "grid",
                Utils.expand(GRID_SDF));
        PATH_TRANSLATED_MAP.put(
                "fm",
                Utils.expand(FM_SDF));
        PATH_TRANSLATED_MAP.put(
            "rest",
            Utils.expand(REST_SDF));
        PATH_TRANSLATED_MAP.put(
                "interactive",
                Utils.expand(INTERACTIVE_SDF));

    }

    /**
     * Prevent instantiation of this static class
     */
    private RestUtils() { }

    public static Log log() {
		return LOG;
	}

    /**
     * Recovers the PathTranslated for the specified PathInfo regardless of the
     * descriptor being available or not.
     * @param  pathInfo to be handled
     * @return pathTranslated
     */
    public static String getPathTranslatedFor(String pathInfo) {
        // Uses the text between the first two slashes, e.g. "/grid/jobs" gives "grid". A null
        // pathInfo, "/grid" with no second slash, or an unknown area gives null.
        return PATH_TRANSLATED_MAP.get(StringUtils.substringBetween(pathInfo, "/"));
    }

    /**
     * Tells whether the XML result contains errors.
     *
     * @param result is the object to check for containing errors.
     *
     * @return {@code true} if errors are found.
     */
    public static boolean containsErrors(final Node result) {
        // Only the presence of a first ef:error is checked; how many there are does not matter.
        return (XMLUtils.getFirstElementByTagName(result, "ef:error") != null);
    }

    /**
     * Recovers an instance of {@link RestError} from an ef:error appeared in a XML result.
     *
     * @param result from which return the error
     *
     * @return and instance of {@link RestError}
     */
    public static RestError error(final Node result) {
        return RestError.of(XMLUtils.getFirstElementByTagName(result, "ef:error"));
    }

	/**
	 *
	 * Transforms a Node to a String, if it fails it returns an empty string
	 *
	 * @param node is the node to be transformed
	 *
	 * @return a String representing the node
	 */
	public static String safeNodeToString(final Node node) {
		try {
			return XMLUtils.nodeToString(node);
		} catch (TransformerException | IOException e) {
			RestUtils.log().error(
			"Unable to safely transform Node to String, returning empty String", e);
			// Callers cannot tell a failed transform from an empty node except through the logged
			// error.
			return "";
		}
	}

    /**
     * Recovers integer value contained in attribute of an element.
     *
     * @param element to recover value from.
     * @param name of the attribute containing the value to return.
     *
     * @return integer value.
     */
    public static int attributeAsInt(final Element element, final String name) {
        // A null element, a missing attribute or unparsable text all give 0, the same as a real 0.
        // Spaces are trimmed, so " 12 " gives 12.
        int result = 0;
        if (element != null && element.hasAttribute(name)) {
            try {
                result = Integer.parseInt(element.getAttribute(name).trim());
            } catch (final NumberFormatException ignore) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Recovers integer value contained by nodes.
     *
     * @param nodeList to recover value from.
     *
     * @return integer value.
     */
    public static int textAsInt(final NodeList nodeList) {
        // Empty text gives 0 but unparsable text gives -1, so callers can tell "no value" from
        // "bad value".
        int result = 0;
        String text = XMLUtils.asText(nodeList).trim();
        if (!Utils.isVoid(text)) {
            try {
                result = Integer.parseInt(text);
            } catch (final NumberFormatException ignore) {
                result = -1;
            }
        }
        return result;
    }

    public static String asJsonString(String title, String message) {
    		final JSONObject json = new JSONObject();
    		// In org.json a null value removes the key, so a null title or message is left out of
    		// the output.
    		json.put("title", title);
    		json.put("message", message);
    		return json.toString();
	}

    /**
     * Tells whether the specified request addresses a REST operation.
     *
     * @param httpRequest to analyze
     *
     * @return whether the specified request addresses a REST operation.
     */
    public static boolean isREST(HttpServletRequest httpRequest) {
    		// Prefix match, so any servlet path starting with "/rest", such as "/restx", counts as
    		// REST.
    		return httpRequest.getServletPath().startsWith("/rest");
    }

	public static boolean isDownload(HttpServletRequest httpRequest) {
		return httpRequest.getServletPath().startsWith("/download");
	}

	/**
	 * Create a new error Response
	 *
	 * @param service the service reporting the error
	 * @param message the error message
	 * @param title the error title
	 * @param status the HTTP status of the response
	 * @return the error response
	 */
	public static Response newErrorResponse(final String service, final String message, final String title, final Response.Status status) {
		final RestError restError = new RestError();
		restError.setService(service);
		restError.setMessage(message);
		restError.setTitle(title);
		// Every error built here is marked with the type "rest".
		restError.setType("rest");

		return Response.status(status).entity(restError).build();
	}
}
