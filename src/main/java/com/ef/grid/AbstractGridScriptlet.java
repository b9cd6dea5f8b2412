/*
 * Gives grid scriptlets two helpers on top of AbstractScriptlet: a log taken from the scriptlet
 * environment under the runtime class name, and a property read that rejects unset or blank
 * values.
 */
package com.ef.grid;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

/**
 * Base for the grid scriptlets: a log named after the scriptlet class and the reading of required
 * properties.
 */
public abstract class AbstractGridScriptlet extends AbstractScriptlet {

	protected AbstractGridScriptlet(ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	protected Log getLog() {
		// getClass gives the subclass, so each scriptlet logs under its own name.
		return raldanor().getLog(getClass().getName());
	}

	/**
	 * Unchecked, so that constructors can read required properties too.
	 *
	 * @throws IllegalArgumentException if the property is unset or blank
	 */
	protected final String getNotEmptyProperty(String key) {
		final String value = getProperty(key);
		if (EfUtils.isVoid(value)) {
			throw new IllegalArgumentException("Parameter (" + key + ") cannot be null or empty");
		}
		return value;
	}
}
