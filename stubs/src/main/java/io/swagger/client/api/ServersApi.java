/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the servers the broker commands. Written from the calls of com.quaronia.dcvsm.client.impl.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.DescribeServersRequestData;
import io.swagger.client.model.DescribeServersResponse;

public class ServersApi {

    /**
     * Null until setApiClient; the generated class starts with Configuration's default client.
     */
    private ApiClient apiClient;

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public DescribeServersResponse describeServers(DescribeServersRequestData body) throws ApiException {
        return apiClient.invokeAPI("/describeServers", body, DescribeServersResponse.class);
    }
}
