package com.raldanor.common.service;

import com.raldanor.server.services.ServiceParserImpl;

/**
 * Default implementation for the {@link ServiceParserFactory} interface that just
 * provides an instance of {@link ServiceParserImpl}.
 */
public class DefaultServiceParserFactory implements ServiceParserFactory {

	///////////////////////////////////////////////////////////////////////////
	// Interface ServiceParserFactory : implementation
	///////////////////////////////////////////////////////////////////////////
    
	/**
	 * Method to create a service parser.
	 * @param store The ServiceDefinitionStore to be used.
	 * @return the service parser created.
	 */
	public ServiceParser create(ServiceDefinitionStore store) throws ParserCreateException {
		// A null store is rejected with a checked ParserCreateException before a parser is built.
		if (store == null)
			throw new ParserCreateException("Null store");
		
		return new ServiceParserImpl(store);
	} 
    
} // End class DefaultServiceParserFactory
