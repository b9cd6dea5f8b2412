/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * a page of sessions; no next token on the last page. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DescribeSessionsResponse {

    private List<Session> sessions = new ArrayList<>();
    private String nextToken;
}
