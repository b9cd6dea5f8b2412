/*
 * Runs an XSLT transformation for each request: the XML parameter names the input document, the
 * optional XSL parameter names a stylesheet, and both go with the request into a parameter map
 * handed to the document transformer. The output is buffered in memory, then sent with a content
 * type, an optional charset and an exact length. Any failure is logged, the parsed input node (if
 * any) is stored on the request, and the error page is produced.
 */
package com.raldanor.server;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocumentCreateException;
import com.raldanor.common.utils.xml.ExpandResolver;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XSLTServlet extends XmlServlet {
	private static final String XML = "XML";
	private static final String XSL = "XSL";
	private static final String CONTENT = "CONTENT";
	private static final String FORMAT = "FORMAT";
	
	//
	// ConfiguredServlet Methods
	//

	@Override
	public void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Declared outside the try so the catch block can expose whatever input was parsed before
		// the failure.
		DOMSource xmlSource = null;
		try  {
		    xmlSource = createXMLSource(request);
		    if(xmlSource == null ) {
		    	error(request, response, "Input XML Document could not be created");
		    	return;
		    } else {
		    	Source xslSource = createXSLSource(request);
		    	Map<String,Object> params =  createTransformationParams(
		    			xmlSource, request, xslSource);
		    	// Buffering means nothing reaches the response until the transform succeeds, so
		    	// error() can still answer cleanly, and the length is known for setContentLength.
		    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		    	createDocTransformer().transform(xmlSource.getNode(), params, new StreamResult(outputStream));
		    	response.setContentType(findContentType(params));
		   		// The charset comes from a request attribute set elsewhere; a void value leaves
		   		// the container's default encoding.
		   		String encoding = (String) request.getAttribute("EF_CHARSET");
		    	if(!Utils.isVoid(encoding)){
		    		response.setCharacterEncoding(encoding);
		    	}
		    	response.setContentLength(outputStream.size());
				OutputStream responsStream = response.getOutputStream();
				responsStream.write(outputStream.toByteArray());
				responsStream.flush();
				getLog().debug("flushed response OutputStream");
		    }
		} catch (Throwable throwable) {
			getLog().error("problem during XSLT", throwable);
			Node domNode = xmlSource != null ? xmlSource.getNode() : null;
			request.setAttribute("ef.current.dom", domNode );
			error(request, response, "Error during XSLT", throwable);
		}
	}

	//
	// instance methods
	//
	
	protected DOMSource createXMLSource(HttpServletRequest request) throws IOException, SAXException, DocumentCreateException {
		String xmlFile = request.getParameter(XML);
		if (xmlFile == null) {
			return null;
		} else {
			// Backslashes become slashes so that the directory cut below works on Windows-style
			// paths too.
			xmlFile = xmlFile.replace('\\', '/');
			Document xml = getDocumentFromRequest(request, xmlFile);
			if(xml == null){
				return null;
			} else {
				// Keeps everything up to and including the last slash, so "docs/a/b.xml" becomes
				// the base "docs/a/" used as the source's system id for resolving relative
				// references.
				xmlFile = xmlFile.substring(0, xmlFile.lastIndexOf("/")+1);
				return new DOMSource(xml, xmlFile);
			}
		}
	}

	protected Source createXSLSource(HttpServletRequest request) throws TransformerException {
		Source xslSource = null;
		String xslFile = request.getParameter(XSL);
		if (xslFile != null) {
			// Resolved as a stylesheet import: a file outside the permitted folders gives an
			// empty source, which the transformation refuses.
			xslSource = new ExpandResolver().resolve(xslFile.replace('\\', '/'), null);
		}
		return xslSource;
	}

	protected Map<String, Object> createTransformationParams(
			DOMSource xmlSource, HttpServletRequest request, Source xslSource) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("transformer.doc.in", xmlSource);
		params.put("transformer.request", request);
		if (xslSource != null) {
			params.put("transformer.xsl", xslSource);
		}
		// FORMAT takes priority over EF_METHOD; if both are absent, "method" maps to null.
		String format = request.getParameter(FORMAT);
		if (format != null){
			params.put("method", format);
		} else {
			params.put("method", request.getParameter("EF_METHOD"));
		}
		return params;
	}

	private String findContentType(Map<String, Object> params) {
		// createTransformationParams never sets this key, so only the transform call can supply
		// it; otherwise CONTENT, then EF_METHOD, is mapped to a media type.
		String contentType = (String) params.get("content-type");
		if (Utils.isVoid(contentType)) {
			HttpServletRequest request = (HttpServletRequest) params.get("transformer.request");
			contentType = request.getParameter(CONTENT);
			if (Utils.isVoid(contentType)) {
				contentType = request.getParameter("EF_METHOD");
			}
			contentType = XMLUtils.findMediaType(contentType);
		}
		if (getLog().isDebugEnabled())
			getLog().debug("found content-type ("+contentType+")");
		return contentType;
	}
}
