/*
 * The queues a parsed template offers, reached through ClusterTemplate.
 */
package com.raldanor.plugin.hpc.common.model

data class TemplateInfo(val queues: List<String>)
