package com.raldanor.common.utils.sources;

/**
 * Creates an instance of Source 
 */
public interface SourceFactory
{
    /**
     * Creates an instance of Source mapping the given system id
     * @param systemId
     * @return a new instance of Source
     * @throws SourceCreateException 
     */
    Source create(String systemId) throws SourceCreateException;
}
