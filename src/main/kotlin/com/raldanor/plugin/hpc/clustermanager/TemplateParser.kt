package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.TemplateData

/**
 * An interface for sub-classes able to parse a ClusterTemplate
 */
interface TemplateParser<T : ClusterTemplate> {
    /** Tells whether this parser can handle the given template */
    fun accept(data: TemplateData): Boolean
    /** Parse the HPC template to build a cluster template instance */
    fun parse(data: TemplateData): T

    // Utility functions

    fun Map<String, String>.requireParameter(name: String) =
            this[name] ?: throw IllegalArgumentException("Missing <<${name}>> config parameter")

    /**
     * Overload for maps with non-String values. Like the one above, it returns the value or throws
     * IllegalArgumentException naming the missing key.
     */
    fun Map<String, Any>.requireParameter(name: String) =
            this[name] ?: throw IllegalArgumentException("Missing <<${name}>> config parameter")
}
