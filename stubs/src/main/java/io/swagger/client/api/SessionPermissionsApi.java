/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the permissions of a session. Written from the calls of com.quaronia.dcvsm.client.impl.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.UpdateSessionPermissionsRequestData;
import io.swagger.client.model.UpdateSessionPermissionsResponse;

import java.util.List;

public class SessionPermissionsApi {

    /**
     * Null until setApiClient, unlike the generated class, which starts with Configuration's
     * default client.
     */
    private ApiClient apiClient;

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public UpdateSessionPermissionsResponse updateSessionPermissions(List<UpdateSessionPermissionsRequestData> body)
            throws ApiException {
        return apiClient.invokeAPI("/updateSessionPermissions", body, UpdateSessionPermissionsResponse.class);
    }
}
