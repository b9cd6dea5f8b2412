/*
 * Declares an HpcBackend that also gives the ParallelClusterBackend it works with.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.HpcBackend

/**
 * The backend of ParallelCluster clusters running one scheduler.
 */
interface ParallelClusterSchedulerBackend : HpcBackend {
    fun parallelClusterBackend(): ParallelClusterBackend
}
