package com.raldanor.common.service;

import com.raldanor.common.utils.xml.DocumentCache;

/**
 * Default {@link ServiceDefinitionStore}, holding the definitions of services.
 */
public class DefaultServiceDefinitionStore extends ServiceDefinitionStore {

	/**
	 * Adds nothing beyond passing the cache and parser factory to ServiceDefinitionStore.
	 */
	public DefaultServiceDefinitionStore(DocumentCache cache,
			ServiceParserFactory parserFactory) {
		super(cache, parserFactory);
	}

}
