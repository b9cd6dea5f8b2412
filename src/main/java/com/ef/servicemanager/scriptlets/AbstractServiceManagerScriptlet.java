/*
 * Gives the service manager scriptlets a shared log and a required-property check, with each
 * subclass producing an XML element from run. getPlugin reads the plug-in name only when it is
 * called, so a missing property fails that call with an EFErrorException rather than the
 * construction of the scriptlet.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.w3c.dom.Element;

/**
 * Base of the service manager scriptlets. The plug-in whose services are managed comes from the
 * "plugin" property, read when a scriptlet needs it.
 */
public abstract class AbstractServiceManagerScriptlet extends AbstractScriptlet {

    public AbstractServiceManagerScriptlet(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public abstract Element run() throws EFErrorException;

    protected final String getPlugin() throws EFErrorException {
        return getRequiredProperty("plugin");
    }

    protected final Log getLog() {
        return raldanor().getLog("service-manager");
    }

    protected final String getRequiredProperty(final String key) throws EFErrorException {
        final String value = getProperty(key);
        // A value judged void by EfUtils.isVoid raises an error naming the key, e.g. "Parameter
        // (plugin) cannot be empty."
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException("Service Manager Error", "Parameter (" + key + ") cannot be empty.");
        }
        return value;
    }
}
