/*
 * Cluster operations name a cluster by region and name. clusterInfo takes the whole cluster value,
 * and clusterList maps cluster names to states.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * The ParallelCluster command line of one major version. The cluster operations throw when the
 * command fails.
 */
interface ParallelClusterClient {
    /**
     * Returns null when the cluster details cannot be read.
     */
    fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo?
    fun createCluster(region: String, config: String, name: String)
    fun updateCluster(region: String, config: String, name: String)
    fun deleteCluster(region: String, name: String)
    fun stopCluster(region: String, name: String)
    fun startCluster(region: String, name: String)
    fun clusterList(region: String): Map<String, ParallelClusterState>
}
