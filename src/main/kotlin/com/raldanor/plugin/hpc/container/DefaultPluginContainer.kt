/*
 * Wires up the HPC plugin's services for one scriptlet environment and hands them out through the
 * PluginContainer accessors. Construction order matters: the shared MyBatisStorage object is
 * initialized from the environment's database settings first. Then the backend factory, rule
 * manager, cluster manager and application manager are built with a reference to this container,
 * and the rule manager is also passed straight to the cluster manager. Spooler and service calls
 * go directly to the scriptlet environment. Every accessor returns a value fixed at construction.
 */
package com.raldanor.plugin.hpc.container

import com.raldanor.common.strategy.scriptlet.Configuration
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.applicationmanager.DefaultApplicationManager
import com.raldanor.plugin.hpc.clustermanager.DefaultClusterManager
import com.raldanor.plugin.hpc.clustermanager.backend.DefaultHpcBackendFactory
import com.raldanor.plugin.hpc.clustermanager.rules.DefaultRuleManager
import com.raldanor.plugin.hpc.common.api.ApplicationManager
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.storage.mybatis.MyBatisStorage

import java.io.Closeable

import org.apache.avalon.framework.logger.Logger

/**
 * The managers receive this container while it is still being constructed, so the spooler manager,
 * service executor, environment and current user are not yet assigned when their constructors run.
 * Construction fails with IllegalArgumentException when EF_USER is absent from the environment
 * properties.
 */
internal class DefaultPluginContainer(val raldanor: ScriptletEnvironment) : Closeable, PluginContainer {

    // Common
    private val log = raldanor.getLog("hpc").getChildLogger("hpc")
    // Storage, initialized before the managers that depend on it
    private val storage = MyBatisStorage.apply {
        // Runs init on the single MyBatisStorage object each time a container is built, using the
        // RaldaNor database settings.
        val dbUrl = raldanor.configuration.getSetting(Configuration.Setting.EF_DB_URL)
        val dbUserName = raldanor.configuration.getSetting(Configuration.Setting.EF_DB_USER_NAME)
        val dbUserPassword = raldanor.configuration.getSetting(Configuration.Setting.EF_DB_USER_PASSWORD)
        init(log, dbUrl, dbUserName, dbUserPassword, raldanor.configuration.getSetting(Configuration.Setting.EF_DB_DRIVER))
    }
    // HpcBackendFactory
    private val backendFactory = DefaultHpcBackendFactory(this)
    // RuleManager
    private val ruleManager = DefaultRuleManager(this)
    // ClusterManager
    private val clusterManager = DefaultClusterManager(this, ruleManager)
    // ApplicationManager
    private val applicationManager = DefaultApplicationManager(this)
    // SpoolerManager
    private val spoolerManager = ScriptletSpoolerManager(raldanor)
    // ServiceExecutor
    private val serviceExecutor = ScriptletServiceExecutor(raldanor)
    // environment
    private val environment: Map<String, String> = raldanor.environment.stringPropertyNames().associate { it to raldanor.environment.getProperty(it) }
    // currentUser
    private val currentUser: String = raldanor.environment.getProperty("EF_USER") ?: throw IllegalArgumentException("EF_USER should not be null")

    override fun close() {
    }

    override fun clusterManager(): ClusterManager = clusterManager

    override fun backendFactory(): HpcBackendFactory = backendFactory

    override fun applicationManager(): ApplicationManager = applicationManager

    override fun spoolerManager(): SpoolerManager = spoolerManager

    /**
     * Returns the single MyBatisStorage object, which every container shares and reinitializes
     * when it is built.
     */
    override fun storage(): Storage = storage

    override fun serviceExecutor(): ServiceExecutor = serviceExecutor

    override fun currentUser(): String = currentUser

    /**
     * A copy of the environment's string properties taken at construction; later changes to those
     * properties do not show up here.
     */
    override fun environment(): Map<String, String> = environment

    override fun log(): Logger = log

}
