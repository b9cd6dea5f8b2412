/*
 * Declares the broker client's contract: two plain getters for the endpoint and protocol version,
 * and four getters for the sessions, connection-data, session-permission and servers APIs, each of
 * which can fail with ApiException.
 */
package com.quaronia.dcvsm.client;

import io.swagger.client.ApiException;
import io.swagger.client.api.GetSessionConnectionDataApi;
import io.swagger.client.api.ServersApi;
import io.swagger.client.api.SessionPermissionsApi;
import io.swagger.client.api.SessionsApi;

/**
 * Hands out the REST API clients of one broker, authorised with a current token.
 */
public interface SMDelegateClient {

    String getEndpoint();

    String getProtocolVersion();

    SessionsApi getSessionApi() throws ApiException;

    GetSessionConnectionDataApi getConnectionApi() throws ApiException;

    SessionPermissionsApi getSessionPermissionApi() throws ApiException;

    ServersApi getServersApi() throws ApiException;
}
