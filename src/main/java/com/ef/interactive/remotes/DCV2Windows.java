/*
 * Windows remote with the same "dcv2" name as the Linux one but no credentials of its own, so it
 * adds nothing to what Remote provides.
 */
package com.ef.interactive.remotes;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

/**
 * The DCV remote of Windows hosts. Their DCV server admits the users through the host's own
 * login, so the session carries no token: only the settings of the remote are passed on.
 */
public class DCV2Windows extends Remote {

    public DCV2Windows(ScriptletEnvironment raldanor) {
        super("dcv2", raldanor);
    }

    public DCV2Windows(SpoolerDetails session, ScriptletEnvironment raldanor) {
        super("dcv2", raldanor);
    }
}
