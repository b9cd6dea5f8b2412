/*
 * Chooses an HPC backend implementation from a backend name, and gives the chosen backend either
 * the plugin container or its storage.
 */
package com.raldanor.plugin.hpc.clustermanager.backend

import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterSlurmBackend
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer

/**
 * Backend names are "<cluster type>_<scheduler>", as templates and imports build them, e.g.
 * "ParallelCluster3_slurm", compared without case; "mock" names the MockHpcBackend. A new backend
 * is built on each call.
 */
class DefaultHpcBackendFactory(private val container: PluginContainer) : HpcBackendFactory {

    override fun backend(name: String): HpcBackend {
        // For "ParallelCluster3_slurm", type is "parallelcluster3" and scheduler is "slurm". With
        // no underscore, the whole lowercased name is the type and the scheduler is empty, which
        // is how "mock" matches.
        val type = name.lowercase().substringBefore("_")
        val scheduler = name.lowercase().substringAfter("_", "")
        return when {
            type == "mock" -> MockHpcBackend(container.storage())
            // Any text after "parallelcluster" is accepted as the version, but only together with
            // the slurm scheduler. Every other name throws IllegalArgumentException.
            type.startsWith("parallelcluster") && scheduler == "slurm" -> ParallelClusterSlurmBackend(container)
            else -> throw IllegalArgumentException("No HPC backend named $name")
        }
    }
}
