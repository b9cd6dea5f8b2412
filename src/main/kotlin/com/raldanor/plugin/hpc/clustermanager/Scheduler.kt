/*
 * Lists the supported batch schedulers; Slurm is the only one.
 */
package com.raldanor.plugin.hpc.clustermanager

/**
 * The batch schedulers a cluster can run; clusters store the constant name.
 */
enum class Scheduler {
    SLURM
}
