/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the session operations. Written from the calls of com.quaronia.dcvsm.client.impl.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.CreateSessionRequestData;
import io.swagger.client.model.CreateSessionsResponse;
import io.swagger.client.model.DeleteSessionRequestData;
import io.swagger.client.model.DeleteSessionsResponse;
import io.swagger.client.model.DescribeSessionsRequestData;
import io.swagger.client.model.DescribeSessionsResponse;
import io.swagger.client.model.GetSessionScreenshotRequestData;
import io.swagger.client.model.GetSessionScreenshotsResponse;

import java.util.List;

public class SessionsApi {

    /**
     * Null until setApiClient is called, so any call made before it throws NullPointerException in
     * this stub; the generated class starts with the default client from Configuration.
     */
    private ApiClient apiClient;

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public DescribeSessionsResponse describeSessions(DescribeSessionsRequestData body) throws ApiException {
        return apiClient.invokeAPI("/describeSessions", body, DescribeSessionsResponse.class);
    }

    public CreateSessionsResponse createSessions(List<CreateSessionRequestData> body) throws ApiException {
        return apiClient.invokeAPI("/createSessions", body, CreateSessionsResponse.class);
    }

    public DeleteSessionsResponse deleteSessions(List<DeleteSessionRequestData> body) throws ApiException {
        return apiClient.invokeAPI("/deleteSessions", body, DeleteSessionsResponse.class);
    }

    public GetSessionScreenshotsResponse getSessionScreenshots(List<GetSessionScreenshotRequestData> body) throws ApiException {
        return apiClient.invokeAPI("/getSessionScreenshots", body, GetSessionScreenshotsResponse.class);
    }
}
