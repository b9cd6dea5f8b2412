/*
 * Holds per-request response settings, of which the content name is the only one. It is a plain
 * mutable bean with no synchronisation, set and read while a request is processed.
 */
package com.raldanor.server;

/**
 * Properties of the response of the current request, set while it is processed.
 */
public class ResponseProperties {
    private String contentName;

    /**
     * @return the name under which the content is sent, null when none was set
     */
    public String getContentName() {
        return contentName;
    }

    /**
     * Passing null clears the name, so getContentName again reports that none was set.
     */
    public void setContentName(String contentName) {
        this.contentName = contentName;
    }
}
