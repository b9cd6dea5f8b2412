/*
 * Wraps a request so that an embedded call sees its own parameters first. The embed map, with an
 * added _uri entry, shadows same-named parameters of the wrapped request. EF_REUSE_SPOOLER is read
 * only from the embed map.
 */
package com.raldanor.server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class EmbedHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	public EmbedHttpServletRequestWrapper(HttpServletRequest request, String uri,
			Map<String, String[]> parameters) {
		super(request);

		// A null map is replaced by an empty one. A non-null map is used directly, so the caller's
		// map gains the _uri entry and the wrapper sees any later changes made to it.
		if (uri == null) {
			throw new IllegalArgumentException("Null uri");
		}
		if (parameters == null) {
			parameters = new HashMap<String, String[]>();
		}
		this.parameters = parameters;
		this.parameters.put("_uri", new String[] { uri });
	}

	@Override
	public String getParameter(String name) {
		String parameter = null;

		if (name != null) {
			String[] values = parameters.get(name);

			// An empty array counts as missing, so the wrapped request is asked instead.
			if (values != null && values.length > 0) {
				parameter = values[0];
			}

			// the spooler reuse flag is never taken from the wrapped request
			if (parameter == null && !"EF_REUSE_SPOOLER".equals(name)) {
				parameter = super.getParameter(name);
			}
		}

		return parameter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> superParameterMap = super.getParameterMap();
		Map<String, String[]> parameterMap = new HashMap<String, String[]>(parameters.size()
				+ superParameterMap.size());

		parameterMap.putAll(parameters);

		Set<String> keySet = superParameterMap.keySet();
		for (String key : keySet) {
			// The wrapped request adds only names the embed lacks, never EF_REUSE_SPOOLER;
			// one set among the embed parameters stays.
			if (!"EF_REUSE_SPOOLER".equals(key) && !parameterMap.containsKey(key)) {
				parameterMap.put(key, superParameterMap.get(key));
			}
		}

		return parameterMap;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Enumeration<String> getParameterNames() {
		// Built from the merged map, so the names always match getParameterMap.
		return Collections.enumeration(getParameterMap().keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] parameterValues = null;

		if (name != null) {

			// Unlike getParameter, an empty array found here is returned as is, without falling
			// back to the wrapped request.
			parameterValues = parameters.get(name);

			if (parameterValues == null && !"EF_REUSE_SPOOLER".equals(name)) {

				parameterValues = super.getParameterValues(name);
			}

		}

		return parameterValues;
	}
}
