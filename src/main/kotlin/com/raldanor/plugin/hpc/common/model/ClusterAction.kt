/*
 * Cluster operations a user may be offered; ClusterManager.listClusterActions returns them.
 */
package com.raldanor.plugin.hpc.common.model

enum class ClusterAction {
    START,
    STOP,
    SHARE,
    RENAME,
    REFRESH,
    RESTORE,
    DELETE
}
