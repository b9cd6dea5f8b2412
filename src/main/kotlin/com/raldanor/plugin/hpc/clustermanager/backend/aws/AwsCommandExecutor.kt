/*
 * Hands an AWS CLI command to the service executor. The executor runs the run.bash.command action
 * of the HPC actions XML as the given user, and the credentials reach it as an environment script
 * that Shell builds.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.plugin.hpc.common.Shell
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import java.util.Base64
import org.apache.avalon.framework.logger.Logger

/**
 * Runs AWS CLI commands on the portal host as a portal user, with the given credentials exported
 * as environment variables.
 */
class AwsCommandExecutor(private val log: Logger, private val serviceExecutor: ServiceExecutor) {

    /**
     * Returns the standard output of the command.
     */
    fun execute(user: String, credentials: Map<String, String>, command: String): String {
        // Only the user is logged; neither the credentials nor the command appear. The escaped
        // dollar sends the literal ${EF_ROOT} to the executor, which resolves it.
        log.debug("Running AWS command as user $user")
        // The environment script is Base64-encoded, as for the validation scripts, so it travels
        // as one plain parameter value.
        return serviceExecutor.executeAsUser(
            user,
            "\${EF_ROOT}/plugins/hpc/lib/xml/hpc.actions.xml",
            "//hpc.actions/run.bash.command",
            mapOf(
                "env_script_content" to Base64.getEncoder().encodeToString(Shell(log).generateEnvScript(credentials).toByteArray()),
                "command" to command))
    }
}
