/*
 * Gives scriptlet code one object that both reaches the plugin's managers and services and reads
 * the job's properties. Every service accessor forwards to the wrapped container, and all
 * HpcProperties members are supplied through Kotlin interface delegation to the given properties
 * object. Closing this object closes the container, so it should be closed once the scriptlet has
 * finished with it.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.plugin.hpc.common.api.ApplicationManager
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.container.DefaultPluginContainer
import java.io.Closeable
import org.apache.avalon.framework.logger.Logger

/**
 * The constructor is internal, so only code in this module can pair a container with a properties
 * object.
 */
class HpcEnvironment internal constructor(
    private val c: DefaultPluginContainer,
    p: HpcScriptletProperties) : PluginContainer, HpcProperties by p, Closeable {
    override fun applicationManager(): ApplicationManager {
        return c.applicationManager()
    }

    override fun backendFactory(): HpcBackendFactory {
        return c.backendFactory()
    }

    override fun clusterManager(): ClusterManager {
        return c.clusterManager()
    }

    override fun currentUser(): String {
        return c.currentUser()

    }

    override fun environment(): Map<String, String> {
        return c.environment()
    }

    override fun log(): Logger {
        return c.log()
    }

    override fun serviceExecutor(): ServiceExecutor {
        return c.serviceExecutor()
    }

    override fun spoolerManager(): SpoolerManager {
        return c.spoolerManager()
    }

    override fun storage(): Storage {
        return c.storage()
    }

    /**
     * Only the container is closed; the properties object holds no resources here and is left
     * untouched.
     */
    override fun close() {
        c.close()
    }
}
