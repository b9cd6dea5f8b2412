/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the sessions created and the requests refused. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CreateSessionsResponse {

    private List<Session> successfulList = new ArrayList<>();
    private List<UnsuccessfulCreateSessionRequestData> unsuccessfulList = new ArrayList<>();

    @Data
    public static class UnsuccessfulCreateSessionRequestData {
        private CreateSessionRequestData createSessionRequestData;
        private String failureReason;
    }
}
