/*
 * Four status strings of a host; createUnavailableHost sets the first three to "unavailable".
 */
package com.raldanor.plugin.hpc.common.model

data class HostStatus(val status: String, val loadStatus: String, val slotsStatus: String, val nativeStatus: String)
