package com.raldanor.cache;

public interface CacheManager {

	/**
	 * @return the current cache
	 */
	Cache get();

	void set(Cache cache);

	/**
	 * The argument may be ignored; ExecutionContextCacheManager removes whatever is stored.
	 */
	void remove(Cache cache);
}
