/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the failure of a call. Written from the calls of com.quaronia.dcvsm.client.impl.
 */
package io.swagger.client;

import java.util.List;
import java.util.Map;

/**
 * The message is the HTTP reason phrase when the broker answered, else the cause.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private int code;
    private Map<String, List<String>> responseHeaders;
    private String responseBody;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(int code, String message, Map<String, List<String>> responseHeaders, String responseBody) {
        super(message);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
