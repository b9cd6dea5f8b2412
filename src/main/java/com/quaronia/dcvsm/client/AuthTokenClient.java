package com.quaronia.dcvsm.client;

import io.swagger.client.ApiException;

/**
 * Obtains the access tokens of the broker's API.
 */
public interface AuthTokenClient {

    /**
     * Only meaningful once {@link #getToken()} has succeeded.
     */
    boolean hasTokenExpired();

    /**
     * @return a new access token
     */
    String getToken() throws ApiException;
}
