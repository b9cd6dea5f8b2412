/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * which servers to describe (all when no ids), and from which page. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DescribeServersRequestData {

    private List<String> serverIds;
    private String nextToken;

    public DescribeServersRequestData addServerIdsItem(String serverId) {
        if (serverIds == null) {
            serverIds = new ArrayList<>();
        }
        serverIds.add(serverId);
        return this;
    }
}
