/*
 * Lists the broker operations a scriptlet can call; each returns an OperationResult typed with
 * Exception for its failure side, so callers inspect the result instead of catching. Session
 * lookups come back keyed by session id, and closing a session or updating its permissions returns
 * the affected session's id.
 */
package com.quaronia.dcvsm.client;

import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.client.model.SessionConnectionData;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.List;
import java.util.Map;

/**
 * The operations of a DCV Session Manager broker. Failures come back as an error result, not as
 * exceptions.
 */
public interface SMClient {

    /**
     * Returns a plain String, not an OperationResult, unlike every other operation here.
     */
    String getProtocolVersion();

    /**
     * @return every session of the broker, by session id
     */
    OperationResult<Map<String, Session>, Exception> listSessions();

    /**
     * @return the session with the given id, by session id (empty when the broker does not know it)
     */
    OperationResult<Map<String, Session>, Exception> getSessionInfo(String sessionId);

    /**
     * Several arguments are boxed types such as Boolean and Long, so they can be passed as null.
     */
    OperationResult<Session, Exception> createSession(Session session, String requirements, String autorunFile,
            List<String> autorunFileArguments, Boolean enqueue, Boolean disableRetryOnFailure, String storageRoot,
            Boolean dcvGlEnabled, Long maxConcurrentClients, String initFile);

    /**
     * @return the id of the closed session
     */
    OperationResult<String, Exception> closeSession(String sessionId, String sessionOwner);

    OperationResult<SessionConnectionData, Exception> connectSession(String sessionId, String userId);

    /**
     * @return the id of the updated session
     */
    OperationResult<String, Exception> updateSessionPermissions(String sessionId, String sessionOwner,
            String permissionFileb64);

    OperationResult<Screenshot, Exception> getSessionScreenshot(String sessionId);

    /**
     * @param serverIds the servers to describe, null for all
     */
    OperationResult<List<Server>, Exception> describeServers(List<String> serverIds);
}
