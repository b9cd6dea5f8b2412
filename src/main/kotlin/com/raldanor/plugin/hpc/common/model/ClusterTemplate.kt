/*
 * Lets a parsed template of any format expose its queues and backend name.
 */
package com.raldanor.plugin.hpc.common.model

/**
 * A parsed template: what it offers and the backend that creates its clusters.
 */
interface ClusterTemplate {
    val templateInfo: TemplateInfo
    val backend: String
}
