/*
 * Returns an XML attribute element carrying a connection token for the calling user on an
 * interactive session's delegate session. It loads the session spooler named by the
 * EF_EXPORT_SPOOLER_METADATA property, refreshes it and checks that the caller is the owner or a
 * listed guest. Cluster and delegate session ids come from the spooler metadata keys that Submit
 * writes, and the SM client for that cluster is asked to connect the user. A failed call with an
 * error rethrows that error; a failed call without one, or a refused user, yields the element with
 * empty content.
 */
package com.quaronia.dcvsm.interactive;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.model.SessionConnectionData;
import com.quaronia.dcvsm.result.OperationResult;

public class GetConnectionToken extends AbstractSMScriptlet {

    private static final String RESULT_TITLE = "dcvsm.plugin.get.connection.token";

    private static final String RESULT_FORMAT = "<ia:attr xmlns:ia='http://www.raldanor.com/2012/Interactive' id='authToken'>%s</ia:attr>";

    public GetConnectionToken(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public String run() throws Exception {
        SpoolerDetails sessionSpooler = raldanor()
            .getSpooler(getRequiredProperty("EF_EXPORT_SPOOLER_METADATA"));
        // Refreshed before the owner, guest list and metadata are read, so the access check and
        // the ids use the spooler's current state.
        sessionSpooler.refresh();
        String userId = getUser();
        // Only the owner or a guest may get a token; anyone else gets an empty attribute, not an
        // exception.
        if (!sessionSpooler.getUser().equals(userId) && !sessionSpooler.getGuestUsers().contains(userId)) {
            String msg = String.format("Unable to generate a token for user (%s) on session (%s)", userId,
                    sessionSpooler.getUri());
            getLog().error(msg);
            return String.format(RESULT_FORMAT, "");
        }
        String clusterId = sessionSpooler.getMetadata("INTERACTIVE_SESSION_CLUSTER");
        String delegateSessionId = sessionSpooler.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID");
        getLog().debug(String.format("Interactive Session (%s): Getting connection token for user [%s] to Delegate session (%s) on cluster (%s)",
                sessionSpooler.getUri(),
                userId,
                delegateSessionId,
                clusterId));
        SMClient smClient = getClient(clusterId, RESULT_TITLE);
        OperationResult<SessionConnectionData, Exception> result = smClient.connectSession(delegateSessionId, userId);
        if (result.isFailure()) {
            String msg = String.format("Failed to retrieve a valid token for user [%s] session (%s) on Cluster %s",
                    userId,
                    delegateSessionId,
                    clusterId);
            getLog().error(msg);
            if(result.getError().isPresent()) {
                Exception operationException = result.getError().get();
                getLog().error(operationException.getMessage());
                throw operationException;
            } else {
                return String.format(RESULT_FORMAT, "");
            }
        }
        // A non-failed result is taken to carry a value, so get() is called without a presence
        // check.
        return String.format(RESULT_FORMAT, result.getValue().get().connectionToken());
    }
}
