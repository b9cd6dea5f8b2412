/*
 * The cores in use on a host, which is zero for an unavailable one.
 */
package com.raldanor.plugin.hpc.common.model

data class HostUsage(val usedCores: Int)
