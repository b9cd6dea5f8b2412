/*
 * Lists job statuses, and only Done, Exit and Expired are marked final.
 */
package com.raldanor.plugin.hpc.common.model

enum class EfJobStatus(val final: Boolean = false) {
    Pending,
    Running,
    Interrupted,
    Suspended,
    Unknown,
    Zombie,
    Done(true),
    Exit(true),
    Expired(true)
}
