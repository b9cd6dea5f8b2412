/*
 * Job operations offered per job; NO_ACTION is a value of its own, not an absent action.
 */
package com.raldanor.plugin.hpc.common.model

enum class JobAction {
    KILL,
    HOLD,
    OUTPUT,
    RELEASE,
    HISTORY,
    VIEW_DETAILS,
    NO_ACTION
}
