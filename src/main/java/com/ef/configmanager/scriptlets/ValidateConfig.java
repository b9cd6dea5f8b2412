/*
 * Runs a shell validator script, chosen by the id inside the JSON 'validation' property, and
 * returns its verdict as a JSON string. run parses the input and has resolveValidatorPath look for
 * "<id>.sh" under EF_CONF_ROOT and then EF_ROOT. It then pipes the whole JSON to the script on
 * stdin and reads its combined output. result wraps that output with a success flag.
 */
package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ValidateConfig extends AbstractScriptlet {

    public ValidateConfig(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * Returns JSON indented by two spaces, such as {"success": true, "message": "..."}. A missing
     * script and execution errors give success false instead of an exception.
     */
    public final String run() throws EFErrorException {
        String validationJson = getProperty("validation");
        if (StringUtils.isBlank(validationJson)) {
            throw new EFErrorException("Config Manager Error", "Missing 'validation' parameter");
        }

        JSONObject validationObj = new JSONObject(validationJson);
        // optString gives a blank value for an absent key, so the check below rejects both an
        // absent and a blank id.
        String validatorId = validationObj.optString("validatorId");
        if (StringUtils.isBlank(validatorId)) {
            throw new EFErrorException("Config Manager Error", "Missing 'validatorId' in validation data");
        }

        // Resolve validator script: $EF_CONF_ROOT or $EF_ROOT /plugins/.../validators/{validatorId}.sh
        Path validatorPath = resolveValidatorPath(validatorId);
        // A null path means the id contained a path separator or neither root holds the script.
        if (validatorPath == null || !Files.exists(validatorPath)) {
            String path = validatorPath != null ? validatorPath.toAbsolutePath().toString() : "not defined";
            return result(false, "error", "Validator script not found: " + path).toString(2);
        }

        try {
            ProcessBuilder pb = new ProcessBuilder("bash", validatorPath.toAbsolutePath().toString());
            // Merging stderr into stdout leaves one pipe to drain, and the script's error text
            // becomes part of the returned output.
            pb.redirectErrorStream(true);
            Process process = pb.start();

            // Closing stdin after the write signals end of input, so a script that reads until EOF
            // can finish. getBytes uses the platform default charset.
            try (OutputStream os = process.getOutputStream()) {
                os.write(validationObj.toString().getBytes());
            }

            String output;
            // Output is read in full before waitFor so the child cannot stall on a full pipe.
            // Joining with "\n" drops any trailing newline.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                output = reader.lines().collect(Collectors.joining("\n"));
            }

            int exitCode = process.waitFor();
            // Exit code 0 puts the output under "message"; any other code puts it under "error".
            if (exitCode == 0) {
                return result(true, "message", output).toString(2);
            } else {
                return result(false, "error", output).toString(2);
            }

        } catch (Exception e) {
            getLog().error("Error executing validator script: " + e.getMessage(), e);
            return result(false, "error", "Error executing validator: " + e.getMessage()).toString(2);
        }
    }

    /**
     * Returns the first existing file. For id "ports" with EF_CONF_ROOT=/a,
     * /a/plugins/config-manager/conf/validators/ports.sh is checked before the EF_ROOT equivalent.
     */
    private Path resolveValidatorPath(String validatorId) throws EFErrorException {
        String efConfRoot = getProperty("EF_CONF_ROOT");
        String efRoot = getProperty("EF_ROOT");

        // Missing roots throw here, before the id check, so they are reported even for a rejected
        // id.
        if (StringUtils.isBlank(efConfRoot) && StringUtils.isBlank(efRoot)) {
            throw new EFErrorException("Config Manager Error", "EF_CONF_ROOT or EF_ROOT environment variables not defined");
        }

        // Reject ids that could leave the validators directory
        if (validatorId.contains("/") || validatorId.contains("\\")) {
            return null;
        }

        // Try EF_CONF_ROOT first
        if (StringUtils.isNotBlank(efConfRoot)) {
            Path p = Paths.get(efConfRoot, "plugins", "config-manager", "conf", "validators", validatorId + ".sh");
            if (Files.exists(p)) {
                return p;
            }
        }

        // Try EF_ROOT
        if (StringUtils.isNotBlank(efRoot)) {
            Path p = Paths.get(efRoot, "plugins", "config-manager", "conf", "validators", validatorId + ".sh");
            if (Files.exists(p)) {
                return p;
            }
        }

        return null;
    }

    private JSONObject result(boolean success, String key, String message) {
        JSONObject obj = new JSONObject();
        obj.put("success", success);
        obj.put(key, message);
        return obj;
    }

    private Log getLog() {
        return raldanor().getLog(ConfigManagerUtils.getPluginName());
    }
}
