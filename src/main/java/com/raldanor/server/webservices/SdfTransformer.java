package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Prunes discovery documents, applies the webservices XSL to service descriptors, and fetches
 * descriptor copies from the cache.
 */
class SdfTransformer {

	/**
	 * @param docParser the service descriptor parser.
	 * @param docTransformer the service descriptor transformer
	 * @param docCache the service descriptor cache
	 */
	SdfTransformer(final DocParser docParser, final DocTransformer docTransformer, final DocumentCache docCache) {
		this.docParser = docParser;
		this.docTransformer = docTransformer;
		this.docCache = docCache;
	}

	/**
	 * Prune the discovery document.
	 * @param document the SDF Discovery document.
	 * @param serviceID the serviceID.
	 * @return a new document containing the serviceID.
	 */
	Document pruneDiscoveryDocument(final Document document, final String serviceID) {

		if (document == null) {
			return null;
		}

		final NodeList nodeList = document.getElementsByTagName("ef:discovery");

		// A document without ef:discovery is returned as it is, not as a copy.
		if (nodeList.getLength() <= 0) {
			return document;
		}

		final Element discoveryRoot = (Element) nodeList.item(0);
		final Document newDocument = docParser.newDocument();
		// A shallow import copies the element and its attributes but none of its children.
		final Element newRootNode = (Element) newDocument.importNode(discoveryRoot, false);
		newDocument.appendChild(newRootNode);

		// Only the first ef:agent is kept.
		final NodeList agents = discoveryRoot.getElementsByTagName("ef:agent");

		if(agents.getLength()<=0)
			return newDocument;

		final Element agentNode = (Element) agents.item(0);
		final Element newAgentNode= (Element) newDocument.importNode(agentNode, false);
		newRootNode.appendChild(newAgentNode);

		final NodeList services = agentNode.getElementsByTagName("ef:service");
		final int length = services.getLength();

		if (length <= 0) {
			return newDocument;
		}
		
		// The web-service id is converted to SDF form before it is compared with the id attribute.
		String sdfServiceId = WSUtils.wsServiceId2sdfServiceId(serviceID);
		getlog().debug("sdfServiceId: " + sdfServiceId);
		// The first matching service is deep-copied. With no match the result holds an empty agent
		// element.
		for (int i = 0; i < length; i++) {
            final Element targetService = (Element) services.item(i);
			if (targetService.getAttribute("id").equals(
					sdfServiceId)) {
				final Element newTargetService = (Element) newDocument
						.importNode(targetService, true);
				newAgentNode.appendChild(newTargetService);
				return newDocument;
			}
		}

		return newDocument;
	}

	/**
	 * Transform the SDF Document (Description).
	 * @param document the SDF Description document
	 * @param keepHiddenServices true if the hidden services have to be included
	 * @return a new document
	 * @throws RaldaNorInternalException RaldaNorInternalException
	 */
	Document transform(final Document document, final boolean keepHiddenServices) throws RaldaNorInternalException {
		final Document result=docParser.newDocument();

		final Map<String,Object> params=new HashMap<String, Object>();
		params.put("transformer.doc.in",new DOMSource(document));
		params.put("transformer.xsl",new StreamSource(WS_XSL));

		final Properties xsltParams = new Properties();
		// The XSL receives the flag as the string "true" or "false".
		xsltParams.put(KEEP_HIDDEN_SERVICES, Boolean.toString(keepHiddenServices));
		params.put("transformer.xsl.parameters",xsltParams);

		try {
			docTransformer.transform(document, params, new DOMResult(result));
		} catch (final Exception exc) {
			// Only the cause's message is carried over, and its stack trace is dropped.
			throw new RaldaNorInternalException(exc.getMessage());
		}
		return  result;
	}

	/**
	 * Get the SDF document without any modification.
	 * @param path the SDF document path
	 * @return the SDF document corresponding to path
	 * @throws RaldaNorInternalException RaldaNorInternalException
	 */
	Document getSdfClone(final String path) throws RaldaNorInternalException {
		try {
			return docCache.getDocumentClone(path);
		} catch ( final DocumentCreateException dce) {
			// The failing path is appended to the message.
			throw new RaldaNorInternalException(dce.getMessage() + "\nOffending path: " + path);
		}
	}

	/**
	 * Get the logger .
	 * @return the logger
	 */
	private Log getlog() {
		return LogFactory.getLog(getClass());
	}

	private final DocParser docParser;
	private final DocTransformer docTransformer;
	private final DocumentCache docCache;
	/**
	 * Resolved once at class load from the RaldaNor root.
	 */
	private static final String WS_XSL = Utils.getEfRoot() + "/plugins/webservices/lib/xsl/com.raldanor.webservices.xsl";
	private static final String KEEP_HIDDEN_SERVICES = "keep_hidden_services";
}
