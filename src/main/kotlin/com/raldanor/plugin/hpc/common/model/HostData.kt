/*
 * Describes one host of a cluster with its cores, status, resources and usage. The companion
 * factory builds a placeholder for a host that cannot be queried.
 */
package com.raldanor.plugin.hpc.common.model

/**
 * coreCount, coreCountMax and usage.usedCores are separate numbers, and the placeholder sets all
 * three to zero.
 */
data class HostData(
    val name: String,
    val clusterId: String,
    val coreCount: Int,
    val status: HostStatus,
    val resources: List<HostResource>,
    val coreCountMax: Int,
    val usage: HostUsage
) {
    /**
     * For example, createUnavailableHost("n1", "c1", "down") keeps "down" only as the
     * nativeStatus.
     */
    companion object {
        /**
         * A host that cannot be asked: no cores, no resources, "unavailable" with state as its
         * native status.
         */
        fun createUnavailableHost(name: String, clusterId: String, state: String): HostData =
            HostData(
                name,
                clusterId,
                0,
                HostStatus("unavailable", "unavailable", "unavailable", state),
                emptyList(),
                0,
                HostUsage(0)
            )
    }
}
