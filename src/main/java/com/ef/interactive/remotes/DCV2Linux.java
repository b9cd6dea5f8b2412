/*
 * Makes and carries the per-session token of the Linux remote. A new remote draws a random UUID,
 * and an existing session's remote reads the token back from the session metadata. The submission
 * and credentials methods pass it on. updateCredentials only replaces the field.
 */
package com.ef.interactive.remotes;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.util.Map;
import java.util.UUID;

/**
 * The DCV remote of Linux hosts. The DCV server of a session admits the holders of an
 * authentication token made here: the token is passed to the session job
 * ({@code interactive_remote_dcv2_auth_token}) and kept in the session metadata
 * ({@code INTERACTIVE_SESSION_DCV2_AUTH_TOKEN}, visible to the owner and the collaborators).
 * Renewing the credentials makes a new token.
 */
public class DCV2Linux extends Remote {

    private static final String AUTH_TOKEN = "auth_token";

    private String authToken;

    public DCV2Linux(ScriptletEnvironment raldanor) {
        super("dcv2", raldanor);
        this.authToken = UUID.randomUUID().toString();
    }

    /**
     * The remote of an existing session, holding its current token.
     */
    public DCV2Linux(SpoolerDetails session, ScriptletEnvironment raldanor) {
        super("dcv2", raldanor);
        // The token is whatever the session metadata holds under auth_token.
        this.authToken = getRemoteMetadata(session, AUTH_TOKEN);
    }

    @Override
    public void addSubmissionParamsTo(Map<String, String> params) {
        super.addSubmissionParamsTo(params);
        // Submission parameters include the token, so a new session starts with it.
        addCredentialsParamsTo(params);
    }

    @Override
    public void addCredentialsParamsTo(Map<String, String> params) {
        addParam(params, AUTH_TOKEN, authToken);
    }

    @Override
    public void addCredentialsMetadataTo(SpoolerDetails session) {
        addRemoteMetadata(session, AUTH_TOKEN, authToken, "interactive-collaborators");
    }

    @Override
    public boolean updateCredentials(SpoolerDetails session) {
        // Always returns true; a new UUID is drawn on every call.
        authToken = UUID.randomUUID().toString();
        return true;
    }

    @Override
    public boolean supportsUpdateCredentials() {
        return true;
    }
}
