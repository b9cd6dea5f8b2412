package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Servlet Filter to implement character encoding filtering
 * 
 */
public class CharacterEncodingFilter extends RaldaNorPathBasedFilter {

	private static final String EF_REQUEST_CHARSET_PARAMETER_NAME = "EF_CHARSET";

	/**
	 * Maps a request path to the last encoding seen for it. Created in init and cleared in
	 * destroy.
	 */
	private Map<String, String> request2encoding;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		request2encoding = Collections.synchronizedMap(new HashMap<String, String>());
	}

	@Override
	protected List<String> createExcludePaths() {
		return new ArrayList<String>(Arrays.asList("/client"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	        throws IOException, ServletException {
		// Decided once, so the same outcome governs both setting the encoding before the chain and
		// saving it after.
		boolean exclude = exclude(request);
		if(!exclude) {
			// An encoding the request already declares wins. The query string and the saved
			// mappings are consulted only when it is void.
			if(Utils.isVoid(request.getCharacterEncoding())) {
				String encoding = findEncoding(request);
				if(encoding != null) {
					if(getLog().isDebugEnabled()) {
						getLog().debug(
						        new StringBuilder("setCharacterEncoding (").append(encoding).append(")").toString());
					}
					// Must run before anything reads parameters or the body, because the servlet
					// API ignores a later setCharacterEncoding.
					request.setCharacterEncoding(encoding);
				} else {
					if(getLog().isDebugEnabled()) {
						getLog().debug("no encoding found for request");
					}
				}
			} else {
				if(getLog().isDebugEnabled()) {
					getLog().debug(
					        new StringBuilder("using encoding (").append(request.getCharacterEncoding())
					                .append(") from request").toString());
				}
			}
		}
		chain.doFilter(request, response);
		if(!exclude) {
			// Runs after the chain so that an EF_CHARSET attribute set during processing is saved
			// for later requests to the same path.
			registerEncoding(request, response);
		}
	}

	private boolean exclude(ServletRequest request) {
		boolean exclude = false;
		if(FilterUtils.isHTTPRequest(request)) {
			HttpServletRequest hRequest = (HttpServletRequest) request;
			String path = findPath(hRequest);
			exclude = !isFilterable(path);
			getLog().debug(new StringBuilder("path (").append(path).append(") was excluded? ").append(exclude).toString());
		}
		return exclude;
	}

	/**
	 * A request can have the encoding specified through a parameter; this parameter can be
	 * identified because has been added from the server-client protocol.
	 * 
	 * However, we can register the encoding found throughout the server-client protocol (for several
	 * reasons: old installations, applications written without the new protocol) so it's better to
	 * save it and re-apply it during servlet processing once the server-client protocol has not
	 * been seen (e.g. resources links are included on HTML pages in the custom applications).
	 */
	private void registerEncoding(ServletRequest request,
	                              ServletResponse response) {

		String encoding = (String) request.getAttribute(EF_REQUEST_CHARSET_PARAMETER_NAME);
		if(encoding == null) {
			getLog().debug("using request attribute encoding");
			encoding = request.getCharacterEncoding();
		} else if(getLog().isDebugEnabled()) {
			getLog().debug(
			        new StringBuilder("found encoding (").append(encoding).append(") from attributes").toString());
		}
		if(encoding != null) {
			String path = findPath(request);
			if(getLog().isDebugEnabled()) {
				getLog().debug(
				        new StringBuilder("saved encoding (").append(encoding).append(") for path (").append(path)
				                .append(")").toString());
			}
			request2encoding.put(path, encoding);
		}
	}

	private String findPath(ServletRequest request) {
		return ServerUtils.getFileFromRequest((HttpServletRequest) request);
	}

	/**
	 * Retrieve the request encoding: first check if the parameter is present otherwise
	 * search the encoding in the saved mappings
	 * 
	 * @param request the current HTTP servlet request
	 */
	private String findEncoding(ServletRequest request) {
		// The value comes from the raw query string and is not URL-decoded.
		String encoding = decode(((HttpServletRequest) request).getQueryString());
		if(encoding == null) {
			getLog().debug("no encoding found in QUERY_STRING, searching my mappings");
			encoding = request2encoding.get(findPath(request));
		}
		getLog().debug(new StringBuilder("encoding (").append(encoding).append(")").toString());
		return encoding;
	}

	private String decode(String queryString) {
		String decode = null;
		if(!Utils.isVoid(queryString)) {
			// The name is matched as a plain substring anywhere in the query string, not only at a
			// parameter boundary.
			int index = queryString.indexOf(EF_REQUEST_CHARSET_PARAMETER_NAME);
			if(index >= 0) {
				// Skips the name plus one character taken as '='. For "a=1&EF_CHARSET=UTF-8&b=2"
				// the name is found at 4, so the substring starts at 4+10+1=15 and is cut at '&',
				// giving "UTF-8".
				String string = queryString.substring(index + EF_REQUEST_CHARSET_PARAMETER_NAME.length() + 1);
				index = string.indexOf('&');
				if(index >= 0) {
					decode = string.substring(0, index);
				} else {
					decode = string;
				}
			}
		}
		getLog().debug(new StringBuilder("encoding (").append(decode).append(")").toString());
		return decode;
	}

	@Override
	public void destroy() {
		request2encoding.clear();
		super.destroy();
	}

}
