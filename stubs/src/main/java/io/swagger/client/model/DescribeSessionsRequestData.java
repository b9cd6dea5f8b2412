/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * which sessions to describe (all when no ids), and from which page. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.List;

import lombok.Data;

@Data
public class DescribeSessionsRequestData {

    /**
     * No sessionIds(...) or addSessionIdsItem here, unlike the generated class; use setSessionIds.
     */
    private List<String> sessionIds;
    private String nextToken;
}
