/*
 * Stores, reads and drops one Cache in the context from ContextUtils, under a fixed key derived
 * from this class name.
 */
package com.raldanor.cache;

import com.raldanor.common.context.ContextUtils;

public class ExecutionContextCacheManager implements CacheManager {

	private static final String CACHE_KEY = String.format("%s.cache_key",
			ExecutionContextCacheManager.class.getName());

	@Override
	public Cache get() {
		return (Cache) ContextUtils.getContext().get(CACHE_KEY);
	}

	@Override
	public void remove(Cache cache) {
		// The argument is ignored; whatever entry sits under the key is dropped.
		ContextUtils.getContext().remove(CACHE_KEY);
	}

	@Override
	public final void set(Cache cache) {
		ContextUtils.getContext().put(CACHE_KEY, cache);
	}
}
