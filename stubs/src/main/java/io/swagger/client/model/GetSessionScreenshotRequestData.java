/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the request for the screenshot of one session. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class GetSessionScreenshotRequestData {

    private String sessionId;
}
