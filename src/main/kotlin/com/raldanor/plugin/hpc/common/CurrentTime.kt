/*
 * Gives the current time in epoch milliseconds from the system clock.
 */
package com.raldanor.plugin.hpc.common

/**
 * The clock of the plug-in: transition events and TTL checks read the time here.
 */
object CurrentTime {
    fun millis(): Long = System.currentTimeMillis()
}
