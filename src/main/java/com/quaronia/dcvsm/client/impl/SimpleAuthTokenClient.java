/*
 * Fetches client-credentials bearer tokens by POSTing to the configured auth URL with the
 * inherited Basic credentials header, then parses the JSON reply with Gson. getToken always
 * requests a new token and records when it arrived. hasTokenExpired compares that time with the
 * token's lifetime.
 */
package com.quaronia.dcvsm.client.impl;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quaronia.dcvsm.client.AuthTokenClient;
import com.quaronia.dcvsm.client.SMClientConfig;
import com.quaronia.dcvsm.client.model.TokenResult;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.swagger.client.ApiException;

import java.io.IOException;

/**
 * Obtains and renews tokens for the DCV SM API
 */
public class SimpleAuthTokenClient extends SimpleHttpClient implements AuthTokenClient {

    private static final String CREDENTIALS_TYPE = "?grant_type=client_credentials";

    private final String tokenUri;
    /**
     * Null until getToken first succeeds, so hasTokenExpired must not be called before then.
     */
    private TokenResult tokenResult;
    /**
     * Wall-clock milliseconds of the last successful renewal, set only after the token has been
     * parsed.
     */
    private long lastTokenRefresh = 0;

    public SimpleAuthTokenClient(ScriptletEnvironment raldanor,
                                 SMClientConfig config) throws ApiException {
        super(raldanor, config);
        this.tokenUri = config.AuthUrl() + CREDENTIALS_TYPE;
        super.createClient(tokenUri);
    }

    /**
     * Counts a token as expired after 80% of its lifetime, so it is replaced early; with
     * expires_in 3600 the limit is 2,880,000 ms, which is 48 minutes.
     */
    @Override
    public boolean hasTokenExpired() {
        // The token expires_in is in seconds. The last refresh is in milliseconds.
        return System.currentTimeMillis() - lastTokenRefresh > (tokenResult.expires_in * 1000 * 0.8);
    }

    @Override
    public String getToken() throws ApiException {
        // If renewToken throws, neither the stored result nor the refresh time changes.
        tokenResult = renewToken();
        this.getLog().debug(String.format("DCV SM: Token expiration: %d seconds", tokenResult.expires_in));
        lastTokenRefresh = System.currentTimeMillis();
        return tokenResult.access_token;
    }

    private TokenResult renewToken() throws ApiException {
        this.getLog().debug(String.format("DCV SM: Attempt to renew token from endpoint %s", tokenUri));
        Request request = new Request.Builder().url(tokenUri)
                .addHeader("Authorization", clientCredentials)
                .post(emptyBody)
                .build();
        // Network and JSON failures both become ApiException. A non-success HTTP status is also
        // reported as ApiException.
        try {
            Call call = apiClient.getHttpClient().newCall(request);
            Response response = call.execute();
            // A 401 reply, for example, first has its body closed to release the connection, then
            // throws an ApiException naming status 401.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new ApiException("DCV SM error: Failed to retrieve new token, HTTP status " + response.code());
            }
            String json_body = response.body().string();
            return parseTokenResult(json_body);
        } catch (IOException | JsonSyntaxException e) {
                this.getLog().warn("DCV SM error Failed to retrieve new token: ", e);
                throw new ApiException("DCV SM error: Failed to retrieve new token");
        }
    }

    private TokenResult parseTokenResult(String jsonResult) throws JsonSyntaxException {
        final Gson gson = new Gson();
        // Gson fills TokenResult by matching JSON field names such as access_token and expires_in.
        TokenResult token = gson.fromJson(jsonResult, TokenResult.class);
        return token;
    }
}
