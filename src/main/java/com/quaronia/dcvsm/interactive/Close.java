/*
 * Reads the delegate session id from the spooler metadata. It asks the session client built for
 * that spooler to close the session on behalf of the spooler's user. It then reports the id the
 * broker returns in a success element and logs the same text at debug level.
 */
package com.quaronia.dcvsm.interactive;

import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;

import org.w3c.dom.Element;

/**
 * Closes the DCV Session Manager Delegate session of the interactive session whose metadata the
 * service exports, and answers an {@link EFSuccess}.
 */
public class Close extends AbstractSMScriptlet {

    private static final String RESULT_TITLE = "dcvsm.plugin.close";

    public Close(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    public Element run() throws EFErrorException {
        final SpoolerDetails sessionSpooler = getSessionSpooler();
        final String delegateSessionId = sessionSpooler.getMetadata(Utils.INTERACTIVE_SESSION_DELEGATESESSIONID_METADATA);
        // handleOperationResult unwraps the broker's result and labels a failure "Close session".
        // The message shows the returned value, not the id read from the metadata.
        final String closed = Utils.handleOperationResult(getSessionClient(sessionSpooler, RESULT_TITLE)
                .closeSession(delegateSessionId, sessionSpooler.getUser()), "Close session");
        final String msg = String.format("Interactive session %s: DCV SM Session (%s) closed", sessionSpooler.getUri(), closed);
        getLog().debug(msg);
        return new EFSuccess(RESULT_TITLE, msg).toElement();
    }
}
