package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Scriptlet class that loads the editor layout.
 *
 */
public class LoadEditorLayout extends AbstractScriptlet {
    
    /**
     * Always read from the config-manager plugin's conf folder under EF_ROOT.
     */
    private static final String LAYOUT_JSON = "ui.layout.json";
    
    /**
     * A scriptlet is guaranteed to have a constructor having a single parameter of type {@link ScriptletEnvironment}.
     *
     * @param scriptletEnvironment {@link ScriptletEnvironment} object representing the scriptlet environment.
     */
    public LoadEditorLayout(final ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * The only required interface of the scriptlet. In case of successful execution, it must return a valid string representing the descriptor of
     * the configuration editor layout. If any error occurs, it throws an {@link EFErrorException}.
     */
    public final String run() throws EFErrorException {
        return this.toJson();
    }

   /**
     * Returns the JSON descriptor of the editor layout.
     *
     * @throws EFErrorException Thrown if any error occurs. It contains the error message.
     * @return The JSON descriptor in String format.
     */
    public final String toJson() throws EFErrorException {
        final String efRoot = this.getProperty("EF_ROOT");

        if (StringUtils.isBlank(efRoot)) {
            final String message = "EF_ROOT environment variables not defined";
            this.getLog().error("EF_ROOT environment variables not defined");
            throw new EFErrorException("Config Manager Error", message);
        }

        // Only EF_ROOT varies. The rest of the path is fixed and joined with "/".
        final String layoutFilePath = efRoot + "/plugins/config-manager/conf/" + LAYOUT_JSON;
        try {
            JSONObject layout = ConfigManagerUtils.readJsonFile(layoutFilePath);
            // Returned as JSON with a two-space indent.
            return layout.toString(2);
        }
        catch(Exception ex) {
            final String message = "Error reading layout file: " + layoutFilePath;
            this.getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }
    }

    /**
     * Returns the {@link Log} object for the current plugin.
     *
     * @return The {@link Log}.
     */
    private Log getLog() {
        return this.raldanor().getLog(ConfigManagerUtils.getPluginName());
    }
}
