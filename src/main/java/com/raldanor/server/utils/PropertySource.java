package com.raldanor.server.utils;

/**
 * Lookup used by Expander. A null result makes the reference expand to an empty string.
 */
interface PropertySource {

    /**
     * Gets a property value
     * 
     * @param name
     *            (required) property name whose value must be retrieved
     * @return the value relative to a property name, or null in case the
     *         property has no value
     */
    public String getProperty(String name);

}
