/*
 * Obtains OAuth access tokens with the client-credentials grant and builds the HTTP client used to
 * request them. getToken posts the Base64 Basic credentials, built once in the constructor, to the
 * configured auth URL, parses the JSON reply with Gson and records when it arrived.
 * hasTokenExpired compares that time with the stored token's lifetime, so getToken must have
 * succeeded before it is called, because tokenResult starts null. Any non-200 reply, I/O error or
 * malformed JSON ends as an ApiException.
 */
package com.quaronia.dcvsm.client.impl;

import static org.apache.http.HttpStatus.SC_OK;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quaronia.dcvsm.client.AuthTokenClient;
import com.quaronia.dcvsm.client.SMClientConfig;
import com.quaronia.dcvsm.client.model.TokenResult;

import io.swagger.client.ApiException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class DefaultSMAuthTokenClient implements AuthTokenClient {

	/**
	 * Appended directly to AuthUrl, so the configured URL is expected to carry no query string of
	 * its own.
	 */
	private static final String CREDENTIALS_TYPE = "?grant_type=client_credentials";

	private final ScriptletEnvironment raldanor;
	private final SMClientConfig config;
	private final String tokenUri;
	private final String clientCredentials;
	private TokenResult tokenResult;
	private long lastTokenRefresh = 0;

	public DefaultSMAuthTokenClient(ScriptletEnvironment raldanor, SMClientConfig config) {
		this.raldanor = raldanor;
		this.config = config;
		this.tokenUri = config.AuthUrl() + CREDENTIALS_TYPE;
		String baseAuthCreds = String.format("%s:%s", config.ClientId(), config.ClientPwd());
		// The encoded "id:password" pair is computed once and reused for every renewal; getBytes
		// uses the platform default charset.
		this.clientCredentials = Base64.getEncoder().encodeToString(baseAuthCreds.getBytes());
	}

	private Log getLog() {
		return raldanor.getLog("dcvsm");
	}

	// The token is treated as expired once 80% of its lifetime has elapsed
	@Override
	public boolean hasTokenExpired() {
		// For example, expires_in 3600 gives 3600 * 1000 * 0.8 = 2,880,000 ms, so the token counts
		// as expired 48 minutes after the last refresh.
		return System.currentTimeMillis() - lastTokenRefresh > tokenResult.expires_in * 1000 * 0.8;
	}

	@Override
	public String getToken() throws ApiException {
		// Always fetches a fresh token and never reuses the cached one; callers decide when to
		// call it, typically via hasTokenExpired.
		tokenResult = renewToken();
		getLog().debug(String.format("DCV SM: Token expiration: %d seconds", tokenResult.expires_in));
		// The timestamp is taken after the response arrives, so the lifetime is measured from
		// receipt rather than from the request.
		lastTokenRefresh = System.currentTimeMillis();
		return tokenResult.access_token;
	}

	private TokenResult renewToken() throws ApiException {

		// A new client is built for each renewal and closed by the try-with-resources below,
		// together with the response.
		CloseableHttpClient client = getHttpClient(config.useTLS());

		getLog().debug(String.format("DCV SM: Attempt to renew token from endpoint %s", tokenUri));
		HttpUriRequest request = RequestBuilder.post()
				.setUri(tokenUri)
				.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + clientCredentials)
				.setHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded")
				.build();

		try (CloseableHttpClient httpClient = client;
				CloseableHttpResponse response = httpClient.execute(request)) {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == SC_OK) {
				return parseTokenResult(EntityUtils.toString(response.getEntity(), "UTF-8"));
			} else {
				getLog().warn(String.format("DCV SM error: Unexpected status code while retrieving the new token: HTTP stats code %d is not 200", statusCode));
			}
		} catch (IOException | JsonSyntaxException e) {
			getLog().error("DCV SM error: Failed to retrieve new token", e);
		}

		// Reached after a non-200 status or a caught exception, so callers see a single
		// ApiException type either way.
		throw new ApiException("DCV SM error: Failed to retrieve new token");
	}

	private TokenResult parseTokenResult(String jsonResult) throws JsonSyntaxException {
		return new Gson().fromJson(jsonResult, TokenResult.class);
	}

	/**
	 * With strictTLS the client allows only TLSv1.2 with the default hostname verifier; otherwise
	 * it accepts any certificate chain and skips hostname checks.
	 */
	public CloseableHttpClient getHttpClient(boolean strictTLS) throws ApiException {
		if (strictTLS) {
			getLog().debug("Creating HttpClient TLSv1.2 and Hostname verifier");
			SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
					SSLContexts.createDefault(),
					new String[]{"TLSv1.2"},
					null,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());

			return HttpClients.custom().setSSLSocketFactory(sslConnectionSocketFactory).build();
		} else {
			getLog().debug("Creating HttpClient with NO TLS");
			try {
				return HttpClients.custom()
						.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build())
						.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
						.build();
			} catch (
					NoSuchAlgorithmException |
					KeyManagementException |
					KeyStoreException e) {
				getLog().error("Failed to create HTTPS Client ", e);
			}
		}

		// Only the non-strict branch can reach here, when building its SSL context throws.
		getLog().warn("Failed to create Https Client");
		throw new ApiException("Failed to create Https Client");
	}
}
