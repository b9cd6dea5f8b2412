/*
 * Base for scriptlets that keeps the ScriptletEnvironment given at construction and offers final
 * shortcuts to it and to its environment Properties, including lookups of the spooler URI and
 * requesting-user keys.
 */
package com.ef;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.Properties;

public class AbstractScriptlet {

    private final ScriptletEnvironment raldanor;

    public AbstractScriptlet(ScriptletEnvironment scriptlet) {
        this.raldanor = scriptlet;
    }

    protected final ScriptletEnvironment raldanor() {
        return raldanor;
    }

    protected final Properties environment() {
        return raldanor.getEnvironment();
    }

    protected final String getProperty(String key) {
        // The environment Properties are fetched again on every call, not cached.
        return raldanor.getEnvironment().getProperty(key);
    }

    protected final String getProperty(String key, String defaultValue) {
        return raldanor.getEnvironment().getProperty(key, defaultValue);
    }

    protected final String getSpoolerUri() {
        return getProperty(EfUtils.EF_SPOOLER_URI);
    }

    protected final String getUser() {
        return getProperty(EfUtils.EF_USER);
    }
}
