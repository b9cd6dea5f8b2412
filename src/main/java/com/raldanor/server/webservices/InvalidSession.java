/*
 * An exception for an invalid session that keeps the rejected session id alongside the message.
 */
package com.raldanor.server.webservices;

public class InvalidSession extends RaldaNorWSExceptionBase {

    private String sessionID;

    public InvalidSession(final String message, final String sessionID) {
        super(message);
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }
}
