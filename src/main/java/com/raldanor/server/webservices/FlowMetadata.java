/*
 * A serializable key/value bean for one metadata entry of a flow. The package-private constructor
 * sets both fields; the public one leaves them null for filling through setters.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * One metadata entry of a flow (spooler).
 */
public class FlowMetadata implements Serializable {

    private String key;
    private String value;

    public FlowMetadata() {
    }

    FlowMetadata(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
