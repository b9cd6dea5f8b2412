/*
 * Maps one ef:connection element onto a Connection bean, copying each attribute as a string.
 */
package com.raldanor.rest.vdi;

import lombok.Data;

import org.w3c.dom.Element;

/**
 * How to connect to an interactive session (ef:connection of rest.connection.data): the session
 * name, its remote desktop's host, port, session id, proxy type, web URL path and authentication
 * token, and the URL that opens it in a browser.
 */
@Data
public class Connection {

    private String name;
    private String host;
    private String port;
    private String id;
    private String proxy;
    private String webUrlPath;
    private String token;
    private String connectionURL;

    /**
     * @param connection an ef:connection
     * @return the connection it describes
     */
    public static Connection of(final Element connection) {
        // Each field takes its attribute by name, and a missing attribute gives an empty string
        // rather than null. The port is kept as text and never parsed. Two names differ from their
        // fields: web-url-path fills webUrlPath, and url fills connectionURL.
        final Connection result = new Connection();
        result.setName(connection.getAttribute("name"));
        result.setHost(connection.getAttribute("host"));
        result.setPort(connection.getAttribute("port"));
        result.setId(connection.getAttribute("id"));
        result.setProxy(connection.getAttribute("proxy"));
        result.setWebUrlPath(connection.getAttribute("web-url-path"));
        result.setToken(connection.getAttribute("token"));
        result.setConnectionURL(connection.getAttribute("url"));
        return result;
    }
}
