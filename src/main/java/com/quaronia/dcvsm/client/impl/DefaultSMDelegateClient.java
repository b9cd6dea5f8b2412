/*
 * Wraps a session broker's REST API so callers get ready-to-use, authenticated API objects. Each
 * getter first runs checkAndRenewApiClient, which builds a fresh ApiClient carrying a bearer token
 * from the AuthTokenClient when none exists yet or the token has aged out. The getter then binds a
 * new API object to that client. getProtocolVersion reuses the same HTTP client to download the
 * broker's API description and extracts the quoted value after "version: ", falling back to
 * "Unknown" on any failure. The apiClient field is the mutable state these calls share.
 */
package com.quaronia.dcvsm.client.impl;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.client.AuthTokenClient;
import com.quaronia.dcvsm.client.SMClientConfig;
import com.quaronia.dcvsm.client.SMDelegateClient;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.GetSessionConnectionDataApi;
import io.swagger.client.api.ServersApi;
import io.swagger.client.api.SessionPermissionsApi;
import io.swagger.client.api.SessionsApi;

public class DefaultSMDelegateClient implements SMDelegateClient {

    private final ScriptletEnvironment raldanor;
    private final SMClientConfig config;
    private final AuthTokenClient authTokenClient;

    private final String endpoint;
    /**
     * Derived once from the broker base URI: a base B gives B/dcv-session-manager-api.yaml.
     */
    private final String versionUri;

    private static String PROTOCOL_VERSION_ENDPOINT_PATH = "/dcv-session-manager-api.yaml";
    private static String PROTOCOL_VERSION_STRING = "version: ";
    private static String PROTOCOL_VERSION_UNKNOWN = "Unknown";

    /**
     * Null until the first check, and replaced rather than updated on each renewal, so its default
     * Authorization header matches the most recently fetched token.
     */
    protected ApiClient apiClient;

    public DefaultSMDelegateClient(ScriptletEnvironment raldanor,
                                   SMClientConfig config,
                                   AuthTokenClient authTokenClient) {
        this.raldanor = raldanor;
        this.config = config;
        this.authTokenClient = authTokenClient;
        this.endpoint = config.BrokerBaseUri();
        this.versionUri = config.BrokerBaseUri() + PROTOCOL_VERSION_ENDPOINT_PATH;
    }

    private Log getLog() {
        return raldanor.getLog("dcvsm");
    }

    @Override
    public String getEndpoint() {
        return this.endpoint;
    }

    @Override
    public String getProtocolVersion() {
        try {
            // GET the DCV SM Server Protocol Version
            checkAndRenewApiClient();
            Request request = new Request.Builder().url(versionUri)
                    .get()
                    .build();
            // Goes through the ApiClient's underlying HTTP client, so the request uses the same
            // TLS verification setting as the API calls.
            Call call = apiClient.getHttpClient().newCall(request);
            Response response = call.execute();
            final String body = response.body().string();
            // Whatever body comes back is parsed, whatever the status, and a body without the
            // version marker yields Unknown.
            return parseVersionResult(body);
        } catch (Exception e) {
            // If an error occurs return unknown. It is non critical.
            getLog().warn("Exception caught while retrieving Broker protocol version", e);
            return PROTOCOL_VERSION_UNKNOWN;
        }
    }

    @Override
    public SessionsApi getSessionApi() throws ApiException {
        checkAndRenewApiClient();

        SessionsApi apiInstance = new SessionsApi();
        apiInstance.setApiClient(apiClient);
        return apiInstance;
    }

    @Override
    public GetSessionConnectionDataApi getConnectionApi() throws ApiException {
        checkAndRenewApiClient();

        GetSessionConnectionDataApi apiInstance = new GetSessionConnectionDataApi();
        apiInstance.setApiClient(apiClient);
        return apiInstance;
    }

    @Override
    public SessionPermissionsApi getSessionPermissionApi() throws ApiException {
        checkAndRenewApiClient();

        SessionPermissionsApi apiInstance = new SessionPermissionsApi();
        apiInstance.setApiClient(apiClient);
        return apiInstance;
    }

    @Override
    public ServersApi getServersApi() throws ApiException {
        checkAndRenewApiClient();

        ServersApi apiInstance = new ServersApi();
        apiInstance.setApiClient(apiClient);
        return apiInstance;
    }

    protected void checkAndRenewApiClient() throws ApiException {
        // The null test comes first, so hasTokenExpired, which reads the last token result, is
        // only reached after getToken has succeeded once.
        if (apiClient == null || authTokenClient.hasTokenExpired()) {
            getLog().debug("DCV SM: attempting to renew the Token");
            // If fetching the token throws, apiClient keeps its previous value and the
            // ApiException reaches the caller of the getter.
            String accesToken = authTokenClient.getToken();
            apiClient = new ApiClient();
            apiClient.setBasePath(this.endpoint);
            apiClient.setVerifyingSsl(this.config.useTLS());
            apiClient.addDefaultHeader("Authorization", "Bearer " + accesToken);
        }
    }

    private String parseVersionResult(String versionResult) {
        // A body shorter than the nine characters of "version: " cannot contain it.
        if (versionResult == null || versionResult.length() < PROTOCOL_VERSION_STRING.length()) {
            return PROTOCOL_VERSION_UNKNOWN;
        }
        // parse the result and find the protocol version
        int begin = versionResult.indexOf(PROTOCOL_VERSION_STRING);
        if (begin < 0) {
            return PROTOCOL_VERSION_UNKNOWN;
        }
        // Example: for a body containing version: "1.2", begin moves to the opening quote and end
        // to the closing one, so the substring between them is 1.2.
        begin = versionResult.indexOf('"', begin);
        int end = versionResult.indexOf('"', begin + 1);
        // Both quotes must be found in order; an unquoted value or a missing closing quote gives
        // Unknown.
        if (begin > 0 && end > begin) {
            final String protocolVersion = versionResult.substring(begin + 1, end);
            return protocolVersion;
        } else {
            return PROTOCOL_VERSION_UNKNOWN;
        }
    }
}
