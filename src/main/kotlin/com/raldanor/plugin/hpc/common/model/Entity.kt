/*
 * Tells what a stored record concerns; only these two values exist.
 */
package com.raldanor.plugin.hpc.common.model

/**
 * What a stored event or SSM command is about.
 */
enum class Entity {
    APPLICATION,
    CLUSTER
}
