/*
 * Gives each statistics scriptlet a log named after its concrete class, e.g. UpdateStatistics logs
 * under com.ef.statistics.scriptlet.UpdateStatistics.
 */
package com.ef.statistics.scriptlet;

import com.ef.AbstractScriptlet;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

/**
 * Base for the statistics scriptlets: a log named after the scriptlet class.
 */
public abstract class AbstractStatsScriptlet extends AbstractScriptlet {

    protected AbstractStatsScriptlet(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    protected Log getLog() {
        return raldanor().getLog(getClass().getName());
    }
}
