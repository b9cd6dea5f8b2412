/*
 * Holds a client-side copy of a remote session, built by From from the generated swagger Session
 * model. From copies the string fields as they are, turns missing counts into 0, keeps only the
 * local date-time part of the timestamps, and converts the server through Server.from. Lombok's
 * @Data with fluent accessors gives chainable setters that return the Session. The Type enum
 * matches type strings, and lookupStatus maps a state string onto Status, logging and falling back
 * to UNKNOWN.
 */
package com.quaronia.dcvsm.client.model;

import com.raldanor.common.utils.log.Log;

import java.util.Locale;

import lombok.Data;
import lombok.Getter;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class Session {

    private String id;

    private String name;

    private String owner;

    private Server server;

    private String type; //virtual or console

    private long maxConcurrentClients;

    private String state;

    private String stateReason;

    private String subState;

    private String creationTime;

    private String lastDisconnectionTime;

    private long numOfConnections;

    private String storageRoot;

    public static Session From(io.swagger.client.model.Session swaggerSession) {
        // Each fluent setter returns this Session, so the copy is one chain; the count, time and
        // server fields are set afterwards because they need null checks or conversion.
        Session localSession = new Session()
                .id(swaggerSession.getId())
                .name(swaggerSession.getName())
                .owner(swaggerSession.getOwner())
                .type(swaggerSession.getType())
                .state(swaggerSession.getState())
                .stateReason(swaggerSession.getStateReason())
                .subState(swaggerSession.getSubstate())
                .storageRoot(swaggerSession.getStorageRoot());
        // A null count is stored as 0, so a missing value cannot be told apart from a real zero
        // afterwards.
        if (swaggerSession.getMaxConcurrentClients() != null)
            localSession.maxConcurrentClients(swaggerSession.getMaxConcurrentClients().longValue());
        else
            localSession.maxConcurrentClients(0L);
        if (swaggerSession.getNumOfConnections() != null)
            localSession.numOfConnections(swaggerSession.getNumOfConnections().longValue());
        else
            localSession.numOfConnections(0L);
        // only the local date-time part of the returned timestamps is kept
        if (swaggerSession.getCreationTime() != null)
            localSession.creationTime(swaggerSession.getCreationTime().toLocalDateTime().toString());
        // Unlike creationTime, which stays null when absent, a missing disconnection time gets the
        // placeholder text "None".
        if (swaggerSession.getLastDisconnectionTime() != null)
            localSession.lastDisconnectionTime(swaggerSession.getLastDisconnectionTime().toLocalDateTime().toString());
        else
            localSession.lastDisconnectionTime("None");
        if (swaggerSession.getServer() != null)
            localSession.server(Server.from(swaggerSession.getServer()));
        return localSession;
    }

    public enum Type {
        CONSOLE("Console"),
        VIRTUAL("Virtual");

        @Getter
        @Accessors(fluent = true)
        private final String value;

        Type(String name) {
            value = name;
        }

        /**
         * The match ignores case, so VIRTUAL.is("virtual") is true; is(null) is false because
         * equalsIgnoreCase returns false for null.
         */
        public boolean is(String type) {
            return value.equalsIgnoreCase(type);
        }
    }

    public static Status lookupStatus(String statusString, Log efLog) {
        if (statusString == null) {
            efLog.error("Session#LookupStatue: statusString parameter is null. Returning UNKNOWN state.");
            return Status.UNKNOWN;
        }
        try {
            // The string is upper-cased with the default locale before the enum lookup, so "ready"
            // gives READY, while "ready " with a trailing space throws and ends as UNKNOWN.
            return Status.valueOf(statusString.toUpperCase(Locale.getDefault()));
        } catch (final IllegalArgumentException e) {
            efLog.error(String.format("Session#LookupStatue: statusString parameter %s is invalid. Returning UNKNOWN state.", statusString));
            return Status.UNKNOWN;
        }
    }

    public enum Status {
        READY("READY"),
        CREATING("CREATING"),
        DELETED("DELETED"),
        DELETING("DELETING"),
        UNKNOWN ("UNKNOWN");

        /**
         * With fluent accessors turned off, this getter is getName(), unlike Type's value().
         */
        @Getter
        @Accessors(fluent = false)
        private String name;

        Status(String name) {
            this.name = name;
        }
    }
}
