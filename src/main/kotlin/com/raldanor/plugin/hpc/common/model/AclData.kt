/*
 * Pairs an ALLOW or DENY priority with a list of selector strings, and defines two string
 * constants.
 */
package com.raldanor.plugin.hpc.common.model

data class AclData(val priority: AclPriority, val select: List<String>) {
    enum class AclPriority {
        ALLOW,
        DENY
    }

    companion object {
        const val APPLICATIONS_ADMIN = "allow-to[applications:admin]"
        const val ADMIN_ONLY = "admin-only"
    }
}
