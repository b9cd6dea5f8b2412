/*
 * Starts empty from the no-argument constructor and is filled through fluent Lombok setters such
 * as connectionToken(value), which return the object for chaining.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What a user needs to connect to a session: the session and the user's connection token.
 */
@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class SessionConnectionData {

    private Session session;
    private String connectionToken;
    private String userId;
}
