/*
 * Registers a cache for the duration of each request through FilterUtils.addCache, runs the rest
 * of the chain, then removes that cache from the CacheManager located at init. The removal sits in
 * a finally block, so it also happens when the chain throws.
 */
package com.raldanor.server.filter;

import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.common.utils.Utils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Servlet Filter to implement server side Cache.
 * 
 */
public class RaldaNorCacheFilter extends AbstractRaldaNorFilter {

	private CacheManager cacheManager;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		this.cacheManager = Utils.locate(CacheManager.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	        throws IOException, ServletException {
		// The request is cast without a type test, so this filter expects HTTP requests only.
		Cache cache = FilterUtils.addCache((HttpServletRequest) request);
		try {
			chain.doFilter(request, response);
		} finally {
			cacheManager.remove(cache);
		}
	}
}
