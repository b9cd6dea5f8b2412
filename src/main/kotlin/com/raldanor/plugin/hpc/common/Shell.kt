/*
 * Turns a map of variables into bash export lines, one per valid name, with each value
 * single-quoted so the shell expands nothing inside it. An empty map yields a single newline.
 */
package com.raldanor.plugin.hpc.common

import org.apache.avalon.framework.logger.Logger

class Shell(private val log: Logger) {

    /**
     * Builds a bash script exporting each entry as an environment variable, with the value in
     * single quotes. Names that are not valid variable names are left out.
     */
    fun generateEnvScript(environment: Map<String, String>): String =
        environment
            .filter { (name, _) ->
                name.matches(Regex("[A-Za-z_][A-Za-z0-9_]*")).also {
                    // A name such as 1PATH or MY-VAR fails the pattern, so it is logged at debug
                    // level and skipped instead of failing the script.
                    if (!it) log.debug("Variable $name left out of the environment script")
                }
            }
            .map { (name, value) -> "export $name=${shellQuote(value)}" }
            .joinToString("\n", postfix = "\n")

    /**
     * Each embedded quote closes the string, adds an escaped quote and reopens it, so it's becomes
     * 'it'\''s'.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
