/*
 * Built through filter, which starts from two null lists and lets the lambda set either one.
 */
package com.raldanor.plugin.hpc.common.model

/**
 * Selects jobs; a null list does not restrict.
 */
data class JobFilter(var applicationIds: List<String>? = null, var clusterIds: List<String>? = null) {
    companion object {
        /**
         * For example, filter { clusterIds = listOf("c1") } leaves applicationIds null.
         */
        fun filter(init: JobFilter.() -> Unit): JobFilter = JobFilter().apply(init)
    }
}
