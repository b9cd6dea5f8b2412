/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * a session of the broker. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class Session {

    private String id;
    private String name;
    private String owner;
    private Server server;
    private String type;
    private String state;
    private String stateReason;
    private String substate;
    private String storageRoot;
    private Long maxConcurrentClients;
    private Long numOfConnections;
    private OffsetDateTime creationTime;
    private OffsetDateTime lastDisconnectionTime;
}
