/*
 * Holds what clusterInfo parsed from pcluster output and turns it into the plugin's own cluster
 * state. The stack status gives a base state through its enum mapping, and efState then refines a
 * READY stack using the compute-fleet status. Host statuses default to UNKNOWN and the other
 * fields to null, so a cluster reported only as deleted needs just its status.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * A cluster as the ParallelCluster command line describes it.
 */
data class ParallelClusterInfo(
    val clusterStatus: ParallelClusterStatus,
    val masterServerStatus: ParallelClusterHostStatus = ParallelClusterHostStatus.UNKNOWN,
    val computeFleetStatus: ParallelClusterHostStatus = ParallelClusterHostStatus.UNKNOWN,
    val clusterUser: String? = null,
    val masterPrivateIp: String? = null,
    val instanceId: String? = null,
    val cloudformationStackArn: String? = null
) {
    /**
     * A cluster whose stack is complete takes the state of its compute fleet, so stopped and
     * starting clusters are told apart from ready ones.
     */
    val efState: ParallelClusterState
        get() = clusterStatus.efState.let {
            // Only READY is refined. Any other state, e.g. UPDATING, is returned whatever the
            // fleet is doing.
            if (it != ParallelClusterState.READY) it
            else when (computeFleetStatus) {
                ParallelClusterHostStatus.STOP_REQUESTED, ParallelClusterHostStatus.STOPPING -> ParallelClusterState.STOPPING
                ParallelClusterHostStatus.STOPPED, ParallelClusterHostStatus.DISABLED -> ParallelClusterState.STOPPED
                ParallelClusterHostStatus.START_REQUESTED, ParallelClusterHostStatus.STARTING -> ParallelClusterState.STARTING
                else -> it
            }
        }

    /**
     * The status of the cluster's CloudFormation stack; DELETED stands for a stack that no longer
     * exists.
     */
    enum class ParallelClusterStatus(val efState: ParallelClusterState) {
        /**
         * Constant names must match the clusterStatus strings exactly, since ParallelCluster3Cli
         * compares them without changing case.
         */
        CREATE_IN_PROGRESS(ParallelClusterState.CREATING),
        CREATE_COMPLETE(ParallelClusterState.READY),
        CREATE_FAILED(ParallelClusterState.ERROR),
        UPDATE_IN_PROGRESS(ParallelClusterState.UPDATING),
        UPDATE_COMPLETE_CLEANUP_IN_PROGRESS(ParallelClusterState.UPDATING),
        UPDATE_COMPLETE(ParallelClusterState.READY),
        UPDATE_FAILED(ParallelClusterState.ERROR),
        UPDATE_ROLLBACK_IN_PROGRESS(ParallelClusterState.UPDATING),
        UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS(ParallelClusterState.UPDATING),
        UPDATE_ROLLBACK_COMPLETE(ParallelClusterState.READY),
        UPDATE_ROLLBACK_FAILED(ParallelClusterState.ERROR),
        /**
         * A rollback of the creation maps to ERROR, while a completed update rollback maps to
         * READY.
         */
        ROLLBACK_IN_PROGRESS(ParallelClusterState.ERROR),
        ROLLBACK_COMPLETE(ParallelClusterState.ERROR),
        ROLLBACK_FAILED(ParallelClusterState.ERROR),
        DELETE_IN_PROGRESS(ParallelClusterState.DELETING),
        DELETE_COMPLETE(ParallelClusterState.DELETED),
        DELETE_FAILED(ParallelClusterState.ERROR),
        /**
         * Not read from command output: clusterInfo sets it when pcluster reports that the cluster
         * does not exist.
         */
        DELETED(ParallelClusterState.DELETED),
        /**
         * Fallback for an absent or unrecognised status.
         */
        UNKNOWN(ParallelClusterState.UNKNOWN)
    }

    /**
     * The status of the head node (an EC2 instance state) or of the compute fleet.
     */
    enum class ParallelClusterHostStatus {
        /**
         * Values are upper-cased and dashes become underscores before comparison, so shutting-down
         * matches SHUTTING_DOWN.
         */
        PENDING,
        RUNNING,
        SHUTTING_DOWN,
        TERMINATED,
        STOPPING,
        STOPPED,
        START_REQUESTED,
        STARTING,
        STOP_REQUESTED,
        PROTECTED,
        ENABLED,
        DISABLED,
        /**
         * Used when the value is absent, e.g. before the head node is described, or when it is
         * unrecognised.
         */
        UNKNOWN
    }
}
