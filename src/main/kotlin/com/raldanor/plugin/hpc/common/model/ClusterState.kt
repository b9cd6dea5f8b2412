package com.raldanor.plugin.hpc.common.model

/**
 * The five WAITING_FOR_* states are the only waiting states.
 */
enum class ClusterState {
    WAITING_FOR_CREATION {
        override fun isWaitingState(): Boolean =
            true
    },
    WAITING_FOR_UPDATE {
        override fun isWaitingState(): Boolean =
            true
    },
    WAITING_FOR_DELETION {
        override fun isWaitingState(): Boolean =
            true
    },
    WAITING_FOR_STOP {
        override fun isWaitingState(): Boolean =
            true
    },
    WAITING_FOR_START {
        override fun isWaitingState(): Boolean =
            true
    },
    CREATING,
    UPDATING,
    /**
     * READY is the only state accepting jobs, and also accepts commands.
     */
    READY {
        override fun acceptsJobs(): Boolean =
            true

        override fun acceptsCommands(): Boolean =
            true
    },
    DELETING,
    DELETED,
    /**
     * STOPPING, STOPPED and STARTING accept commands but not jobs.
     */
    STOPPING {
        override fun acceptsCommands(): Boolean =
            true
    },
    STOPPED {
        override fun acceptsCommands(): Boolean =
            true
    },
    STARTING {
        override fun acceptsCommands(): Boolean =
            true
    },
    /**
     * ERROR and UNKNOWN, like CREATING, UPDATING, DELETING and DELETED, accept neither jobs nor
     * commands.
     */
    ERROR,
    UNKNOWN;

    /**
     * Tells whether the cluster accepts EF Hpc application/jobs submissions.
     *
     * @returns True if the cluster accepts jobs.
     */
    open fun acceptsJobs(): Boolean =
        false

    /**
     * Tells whether the cluster "management commands" are applied to ready clusters even if the cluster is in a
     * non-ready state.
     *
     * @returns True if the cluster management commands are applied by default.
     */
    open fun acceptsCommands(): Boolean =
        false

    /**
     * Tells whether the cluster is in a waiting state.
     *
     * @returns True if the cluster is in a waiting state.
     */
    open fun isWaitingState(): Boolean =
        false
}
