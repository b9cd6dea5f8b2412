/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the connection data of a session. Written from the calls of com.quaronia.dcvsm.client.impl.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.GetSessionConnectionDataResponse;

import java.util.Map;

public class GetSessionConnectionDataApi {

    /**
     * Null until setApiClient is called, unlike the generated class, which starts with
     * Configuration's default client.
     */
    private ApiClient apiClient;

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public GetSessionConnectionDataResponse getSessionConnectionData(String sessionId, String user) throws ApiException {
        return apiClient.invokeAPI("/getSessionConnectionData", Map.of("SessionId", sessionId, "User", user),
                GetSessionConnectionDataResponse.class);
    }
}
