/*
 * Gives interactive scriptlets a log named after the runtime class, so each subclass logs under
 * its own name and not under this base class.
 */
package com.ef.interactive.scriptlets;

import com.ef.AbstractScriptlet;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

/**
 * Base for the interactive scriptlets: a log named after the scriptlet class.
 */
public abstract class AbstractInteractiveScriptlet extends AbstractScriptlet {

    protected AbstractInteractiveScriptlet(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    protected Log getLog() {
        return raldanor().getLog(getClass().getName());
    }
}
