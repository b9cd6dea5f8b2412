/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the request for one new session. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.List;

import lombok.Data;

@Data
public class CreateSessionRequestData {

    private String name;
    private String owner;
    private String type;
    private String requirements;
    private String autorunFile;
    private List<String> autorunFileArguments;
    private Boolean enqueueRequest;
    private Boolean disableRetryOnFailure;
    private String storageRoot;
    private Boolean dcvGlEnabled;
    private String initFile;
    private Long maxConcurrentClients;

    /**
     * Only name, owner, type and requirements have fluent setters here; the generated class has
     * one per property, so set the others through the plain setters.
     */
    public CreateSessionRequestData name(String name) {
        this.name = name;
        return this;
    }

    public CreateSessionRequestData owner(String owner) {
        this.owner = owner;
        return this;
    }

    public CreateSessionRequestData type(String type) {
        this.type = type;
        return this;
    }

    public CreateSessionRequestData requirements(String requirements) {
        this.requirements = requirements;
        return this;
    }
}
