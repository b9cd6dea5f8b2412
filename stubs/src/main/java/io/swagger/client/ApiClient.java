/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client),
 * which no registry serves. Written from the calls of com.quaronia.dcvsm.client.impl: it posts the
 * request models as JSON to <base path>/<operation> through okhttp 2.x and reads the answer models.
 */
package io.swagger.client;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the broker's base path, the headers sent with every call and the HTTP client.
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** JSON names are the model field names, capitalised (sessionId as SessionId). */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .registerTypeAdapter(OffsetDateTime.class,
                    (JsonDeserializer<OffsetDateTime>) (json, type, context) -> OffsetDateTime.parse(json.getAsString()))
            .create();
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Map<String, String> defaultHeaders = new LinkedHashMap<>();
    private String basePath;

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * With false, any server certificate and host name is accepted.
     */
    public ApiClient setVerifyingSsl(boolean verifyingSsl) {
        // Passing true changes nothing here, so a client once set to false keeps accepting any
        // certificate and host name. The swagger-codegen okhttp client instead reapplies its SSL
        // settings on every call of this method, so passing true there restores the default
        // certificate and host name checks.
        if (!verifyingSsl) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustAll }, null);
                httpClient.setSslSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            httpClient.setHostnameVerifier((hostname, session) -> true);
        }
        return this;
    }

    public ApiClient addDefaultHeader(String key, String value) {
        defaultHeaders.put(key, value);
        return this;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Posts the body as JSON to the operation path and reads the answer as the given type; an
     * answer other than 2xx gives an ApiException with its code, reason phrase, headers and body.
     */
    public <T> T invokeAPI(String path, Object body, Class<T> returnType) throws ApiException {
        Request.Builder request = new Request.Builder().url(basePath + path)
                .post(RequestBody.create(JSON, gson.toJson(body)));
        defaultHeaders.forEach(request::header);
        try {
            Response response = httpClient.newCall(request.build()).execute();
            String responseBody = response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), response.message(), response.headers().toMultimap(), responseBody);
            }
            return gson.fromJson(responseBody, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ApiException(e.toString());
        }
    }
}
