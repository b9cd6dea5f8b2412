/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the sessions whose permissions were updated and those that were not. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UpdateSessionPermissionsResponse {

    private List<UpdateSessionPermissionsSuccessfulResponse> successfulList = new ArrayList<>();
    private List<UnsuccessfulSessionResponse> unsuccessfulList = new ArrayList<>();
}
