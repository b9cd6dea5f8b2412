/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * a session the request failed for, and why. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class UnsuccessfulSessionResponse {

    private String sessionId;
    private String failureReason;
}
