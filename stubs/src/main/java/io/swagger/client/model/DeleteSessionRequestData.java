/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the request to delete one session of its owner. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class DeleteSessionRequestData {

    private String sessionId;
    private String owner;

    public DeleteSessionRequestData sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public DeleteSessionRequestData owner(String owner) {
        this.owner = owner;
        return this;
    }
}
