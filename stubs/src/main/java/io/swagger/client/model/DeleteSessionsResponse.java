/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the sessions deleted and those that were not. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DeleteSessionsResponse {

    private List<DeleteSessionSuccessfulResponse> successfulList = new ArrayList<>();
    private List<UnsuccessfulSessionResponse> unsuccessfulList = new ArrayList<>();
}
