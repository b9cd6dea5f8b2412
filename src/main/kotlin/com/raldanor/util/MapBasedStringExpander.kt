/*
 * Expands $(name) references first, then ${name} references, each from the map; the name "/"
 * becomes the platform file separator, and unknown names stay as written.
 */
package com.raldanor.util

import java.io.File

class MapBasedStringExpander(private val map: Map<String, String>) : StringExpander {

    /**
     * The $(...) pass runs first, so any ${...} inside a value it inserts is expanded by the outer
     * pass.
     */
    override fun expandNotNull(key: String): String =
        expand(
            """\${'$'}\{(.+?)}""".toRegex(),
            expand(
                """\${'$'}\((.+?)\)""".toRegex(),
                key
            )
        )

    private fun expand(regex: Regex, value: String): String =
        regex.replace(value) { matchResult ->
            val group = matchResult.groupValues[1]
            // Example on Unix with map a=b: "${a}$(/)x" becomes "b/x", while "${c}" stays "${c}".
            if (group == "/") fileSeparator() else map[group] ?: matchResult.value
        }

    private fun fileSeparator() = File.separatorChar.toString()
}
