/*
 * Gives one scriptlet call access to the plug-in's managers, storage, service executor, current
 * user, environment and logger; ClusterRule.findCluster receives it.
 */
package com.raldanor.plugin.hpc.common.api

import org.apache.avalon.framework.logger.Logger

/**
 * The services of the plug-in, as one call of a scriptlet sees them.
 */
interface PluginContainer {
    fun clusterManager(): ClusterManager
    fun backendFactory(): HpcBackendFactory
    fun applicationManager(): ApplicationManager
    fun spoolerManager(): SpoolerManager
    fun storage(): Storage
    fun serviceExecutor(): ServiceExecutor
    fun currentUser(): String
    fun environment(): Map<String, String>
    fun log(): Logger
}
