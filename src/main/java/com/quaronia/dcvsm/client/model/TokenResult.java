/*
 * The field names match the JSON keys, since Gson maps fields by name when no annotations are
 * present.
 */
package com.quaronia.dcvsm.client.model;

/**
 * The answer of the token endpoint, read by Gson.
 */
public class TokenResult {

    public String access_token;

    /** Lifetime of the token, in seconds */
    public long expires_in;
}
