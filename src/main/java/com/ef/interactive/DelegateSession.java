/*
 * Immutable pair of a delegate session's status and host, built by DelegateSessionMap from a list
 * reply or as its Unknown fallback with no host.
 */
package com.ef.interactive;

import com.ef.EfUtils.DelegateSessionStatus;

/**
 * The state of the session a delegate session manager runs for a delegate session.
 */
class DelegateSession {

    private final DelegateSessionStatus status;
    private final String executionHost;

    DelegateSession(DelegateSessionStatus status, String executionHost) {
        this.status = status;
        this.executionHost = executionHost;
    }

    DelegateSessionStatus getStatus() {
        return status;
    }

    /**
     * @return the host of the session, null when the delegate does not tell it
     */
    String getExecutionHost() {
        return executionHost;
    }
}
