/*
 * Writes one AUDIT info line per session event. Every public method maps to a fixed event text and
 * goes through audit, which adds the user, session uri, owner, type and host. The user is read
 * from EF_USER on each call.
 */
package com.ef.interactive.utils;

import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

/**
 * The audit trail of interactive sessions: one line in the log per creation, submission and
 * status change, naming the session, its owner and the user who caused it.
 */
public class AuditLog {

    private final ScriptletEnvironment raldanor;

    public AuditLog(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    public void sessionCreationSuccess(SessionWrapper session) {
        audit(session, "created");
    }

    public void sessionCreationFailure() {
        // No session exists yet, so this line names only the user.
        getLog().info(String.format("AUDIT user (%s): session creation failed", getUser()));
    }

    public void sessionSubmissionSuccess(SessionWrapper session) {
        audit(session, "submitted");
    }

    public void sessionSubmissionFailed(SessionWrapper session, Exception exc) {
        // The exception message follows the event text; a null message prints as null.
        audit(session, "submission failed: " + exc.getMessage());
    }

    public void sessionPending(SessionWrapper session) {
        audit(session, "is Pending");
    }

    public void sessionStarting(SessionWrapper session) {
        audit(session, "is Starting");
    }

    public void sessionRunning(SessionWrapper session) {
        audit(session, "is Running");
    }

    public void sessionClosing(SessionWrapper session) {
        audit(session, "is Closing");
    }

    public void sessionClosed(SessionWrapper session) {
        audit(session, "is Closed");
    }

    public void sessionFailed(SessionWrapper session) {
        audit(session, "is Failed");
    }

    public void sessionError(SessionWrapper session) {
        audit(session, "is in Error");
    }

    public void otherStatusChange(SessionWrapper session) {
        // For a status without its own method, the text comes from the session's current status.
        audit(session, "is " + session.getStatus());
    }

    private void audit(SessionWrapper session, String event) {
        // User u and session s of o give "AUDIT user (u): session (s) of (o), <type> session on
        // (<host>), is Running"; a null field prints as null.
        getLog().info(String.format("AUDIT user (%s): session (%s) of (%s), %s session on (%s), %s",
                getUser(), session.getUri(), session.getOwner(), session.getType(), session.getExecutionHost(), event));
    }

    private String getUser() {
        return raldanor.getEnvironment().getProperty("EF_USER");
    }

    private Log getLog() {
        return raldanor.getLog(AuditLog.class.getName());
    }
}
