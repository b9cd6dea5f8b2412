/*
 * Base for the token client. It holds the config and the Basic authorization value built from the
 * client id and password. createClient builds an ApiClient and an empty form body once, for
 * subclasses to send requests with.
 */
package com.quaronia.dcvsm.client.impl;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.client.SMClientConfig;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;

public class SimpleHttpClient {

    private static final String MEDIA_TYPE = "application/x-www-form-urlencoded";
    protected final ScriptletEnvironment raldanor;
    protected final SMClientConfig config;
    protected final String clientCredentials;
    protected ApiClient apiClient;
    protected RequestBody emptyBody;

    public SimpleHttpClient(ScriptletEnvironment raldanor,
                            SMClientConfig config) {
        this.raldanor = raldanor;
        this.config = config;
        // OkHttp's Credentials.basic produces "Basic " followed by the base64 of id:password.
        clientCredentials = Credentials.basic(config.ClientId(), config.ClientPwd());
    }

    protected void createClient(String basePath) throws ApiException {
        // Later calls keep the first client and its base path.
        if (apiClient == null) {
            getLog().debug("SimpleHTTPClient: creating base HTTP client");
            // A form-encoded body with fixed text, reused as the POST body of token requests.
            emptyBody = RequestBody.create(MediaType.parse(MEDIA_TYPE), "empty");
            apiClient = new ApiClient();
            apiClient.setBasePath(basePath);
            apiClient.setVerifyingSsl(this.config.useTLS());
        }
    }

    protected Log getLog() {
        return raldanor.getLog("dcvsm");
    }

}
