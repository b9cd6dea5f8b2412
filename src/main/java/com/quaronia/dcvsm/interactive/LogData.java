/*
 * Fetches the session info for the id kept in the spooler metadata and picks that session out of
 * the returned result by the same id. It then formats the session as several lines of text. If the
 * broker's answer holds no entry for the id, it raises an EFErrorException instead.
 */
package com.quaronia.dcvsm.interactive;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.model.Session;

/**
 * Answers, as the log of the interactive session whose metadata the service exports, what the
 * DCV Session Manager tells of its Delegate session: state, server and connections.
 */
public class LogData extends AbstractSMScriptlet {

    private static final String RESULT_TITLE = "dcvsm.plugin.log.data";

    public LogData(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    public String run() throws EFErrorException {
        final SpoolerDetails sessionSpooler = getSessionSpooler();
        final String delegateSessionId = sessionSpooler.getMetadata(Utils.INTERACTIVE_SESSION_DELEGATESESSIONID_METADATA);
        // The answer is looked up by the same id, so a broker that does not know the session
        // yields null here rather than an exception from the call.
        final Session session = Utils.handleOperationResult(getSessionClient(sessionSpooler, RESULT_TITLE)
                .getSessionInfo(delegateSessionId), "Get Session Info").get(delegateSessionId);
        if (session == null) {
            throw new EFErrorException(RESULT_TITLE, String.format("DCV SM Session (%s) not found", delegateSessionId));
        }
        // Optional parts collapse: a null subState or stateReason adds nothing, and a missing
        // server prints "-". For example, "DCV SM Session s1 (n, Virtual): READY" is followed by
        // the Server, Created, Connections and Last disconnection lines. Each %n gives the
        // platform line separator.
        return String.format("DCV SM Session %s (%s, %s): %s%s%s%nServer: %s%nCreated: %s%nConnections: %d%nLast disconnection: %s",
                session.id(), session.name(), session.type(), session.state(),
                session.subState() == null ? "" : " / " + session.subState(),
                session.stateReason() == null ? "" : " - Reason: " + session.stateReason(),
                session.server() == null ? "-" : session.server().hostname(),
                session.creationTime(), session.numOfConnections(), session.lastDisconnectionTime());
    }
}
