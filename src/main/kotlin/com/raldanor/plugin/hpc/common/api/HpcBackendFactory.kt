/*
 * Maps a backend name to its HpcBackend.
 */
package com.raldanor.plugin.hpc.common.api

interface HpcBackendFactory {
    /**
     * Returns the backend stored under name on the clusters and templates.
     */
    fun backend(name: String): HpcBackend
}
