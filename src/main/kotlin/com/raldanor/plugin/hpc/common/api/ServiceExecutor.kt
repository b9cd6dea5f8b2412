/*
 * Offers three ways to run a service: as the caller, as a named user, or scheduled by location and
 * name with no result returned.
 */
package com.raldanor.plugin.hpc.common.api

/**
 * Runs portal services, given by their SDF and URI, and returns their output text.
 */
interface ServiceExecutor {
    fun execute(sdf: String, uri: String, parameters: Map<String, String>): String
    fun executeAsUser(user: String, sdf: String, uri: String, parameters: Map<String, String>): String
    /**
     * Schedules the service to run and returns at once.
     */
    fun executeAsynchronously(serviceLocation: String, serviceName: String, parameters: Map<String, String>)
}
