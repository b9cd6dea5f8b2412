/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the new permissions file (base64) of a session. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import lombok.Data;

@Data
public class UpdateSessionPermissionsRequestData {

    private String sessionId;
    private String owner;
    private String permissionsFile;
}
