/*
 * Web-service exception for rejected credentials that may carry the Credentials array involved.
 * The constructors chain, so the message defaults to "Invalid Credentials" when none is given, and
 * the array is stored as passed.
 */
package com.raldanor.server.webservices;

public class InvalidCredentials extends RaldaNorWSExceptionBase {

    private Credentials credentials[];

    public InvalidCredentials() {
        super( "Invalid Credentials" );
    }

    public InvalidCredentials(final String message) {
        super(message);
    }

    public InvalidCredentials(final String message, final Credentials[] creds) {
        this(message);
        credentials = creds;
    }

    public InvalidCredentials(final Credentials[] creds) {
        this();
        credentials = creds;
    }

    /**
     * Get the credentials used.
     * @return
     */
    public Credentials [] getCredentials() {
        return credentials;
    }

    /**
     * Set the credentials used.
     * @param credentials
     */
    public void setCredentials(Credentials[] credentials) {
        this.credentials = credentials;
    }

    /**
     * The indexed accessors read and write the stored array directly, so they throw when it is
     * null or the index is out of range.
     */
    public Credentials getCredentials(int i) {
        return credentials[i];
    }

    public void setCredentials(int i, Credentials value) {
        credentials[i] = value;
    }

}
