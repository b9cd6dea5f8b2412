/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the session a user may connect to, with the token for it. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class GetSessionConnectionDataResponse {

    private Session session;
    private String connectionToken;
}
