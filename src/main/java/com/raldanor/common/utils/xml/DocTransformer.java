package com.raldanor.common.utils.xml;

import java.util.Map;

import javax.xml.transform.Result;

import org.w3c.dom.Node;

/**
 * This is the interface to abstract XML documents transformation. It uses JAXP
 * to transform any type of documents (files, URLs, etc.).
 * 
 */
public interface DocTransformer {

	/** HTTP request */
	public static final String REQUEST = "transformer.request";

	/** HTTP response */
	public static final String RESPONSE = "transformer.response";

	/** source document */
	public static final String DOC_IN = "transformer.doc.in";

	/** output properties */
	public static final String OUT_PROPS = "transformer.out.props";

	/** preferred output properties according to the source document */
	public static final String PREFERRED_OUT_PROPS = "transformer.preferred.out.props";

	/** output stream */
	public static final String OUT = "transformer.out";

	/** XSL parameters */
	public static final String XSL_PARAMS = "transformer.xsl.parameters";

	/** XSL code */
	public static final String XSL = "transformer.xsl";

	/** Content Type override */
	public static final String CONTENT_TYPE = "content-type";

	/**
	 * Transform a node, writing the transformation output to the given result.
	 * 
	 * @param node
	 *            the source node to transform
	 * @param params
	 *            the transformation parameters, keyed by the constants above
	 * @param result
	 *            the transformation output
	 * @throws Exception
	 *             any exception raised by called objects
	 */
	public void transform(Node node, Map<String, Object> params, Result result) throws Exception;

	/**
	 * Transform a node through more than one transformation, writing the output
	 * to the given result.
	 * 
	 * @param node
	 *            the source node to transform
	 * @param params
	 *            the transformation parameters, keyed by the constants above
	 * @param result
	 *            the transformation output
	 * @throws Exception
	 *             any exception raised by called objects
	 */
	public void multiTransform(Node node, Map<String, Object> params, Result result) throws Exception;

}
