/*
 * Creates a ServiceParser bound to the store it reports to.
 */
package com.raldanor.common.service;

public interface ServiceParserFactory {
	ServiceParser create(final ServiceDefinitionStore serviceDefinitionStore) throws ParserCreateException;
}
