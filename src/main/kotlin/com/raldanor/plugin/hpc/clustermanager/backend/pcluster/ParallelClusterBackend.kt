/*
 * Declares what a ParallelCluster backend offers: building a cluster value from a template,
 * driving its life cycle, reading its details, listing clusters, and working on application data
 * through the remote and local spoolers. The life cycle methods take the current cluster value and
 * give back another.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo

/**
 * ParallelCluster clusters, whatever their scheduler: their life cycle and the data of their
 * applications. The life cycle operations return the cluster in its new state.
 */
interface ParallelClusterBackend {
    fun clusterFromTemplate(template: ParallelClusterTemplate, input: ParallelClusterCreationParameters): ParallelCluster
    fun prepareApplication(application: ApplicationData)
    fun createCluster(cluster: ParallelCluster): ParallelCluster
    fun updateCluster(cluster: ParallelCluster): ParallelCluster
    fun deleteCluster(cluster: ParallelCluster): ParallelCluster
    fun stopCluster(cluster: ParallelCluster): ParallelCluster
    fun startCluster(cluster: ParallelCluster): ParallelCluster
    /**
     * Returns null when the cluster details cannot be read.
     */
    fun clusterInfo(cluster: ParallelCluster): ParallelCluster?
    fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ParallelClusterState>
    fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo>
    /**
     * Returns the output of the copy.
     */
    fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String): String
    fun deleteRemoteData(application: ApplicationData)
    fun copyDataFromLocal(application: ApplicationData)
    fun prepareSubmit(application: ApplicationData)
}
