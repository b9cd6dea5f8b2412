package com.raldanor.common.utils;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Calls a service; getResult exposes the node of the last execution.
 */
public interface ServiceCaller {

    Node getResult();

    /**
     * Executes the service with the given parameters
     * 
     * @param parameters
     *            The parameters to be supplied as input to the service.
     * @return This service caller
     */
    ServiceCaller execute(Map<String, String[]> parameters);

    int getStatusCode();

}
