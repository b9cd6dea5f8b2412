/*
 * Holds the cluster name and remote user mapping for cluster creation, and can be built from a
 * string map.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper

data class ParallelClusterCreationParameters(val clusterName: String, val remoteUserMapper: RemoteUserMapper) {

    /**
     * A missing clusterName becomes empty, but a missing userMode throws IllegalArgumentException.
     */
    constructor(input: Map<String, String>) : this(
            clusterName = input.getOrDefault("clusterName", ""),
            remoteUserMapper = RemoteUserMapper.readFromString(requireNotNull(input["userMode"]))
    )
}
