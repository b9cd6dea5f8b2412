/*
 * Names the two ways a client can be handed a session connection.
 */
package com.raldanor.rest.vdi;

/**
 * How a client connects to a session: in the browser (its connection URL) or with a connection
 * file.
 */
public enum ConnectionType {
    BROWSER,
    FILE
}
