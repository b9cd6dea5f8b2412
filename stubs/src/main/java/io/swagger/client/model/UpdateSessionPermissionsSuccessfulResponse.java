/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * a session whose permissions were updated. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class UpdateSessionPermissionsSuccessfulResponse {

    private String sessionId;
}
