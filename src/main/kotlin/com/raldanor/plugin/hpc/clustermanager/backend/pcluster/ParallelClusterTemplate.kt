/*
 * Holds one parsed ParallelCluster template: its profile, bucket and role ARNs, its configuration
 * both as text and as parsed values, and the name of its backend.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.TemplateInfo

/**
 * A template of ParallelCluster clusters: the AWS settings of its clusters and their
 * configuration file, as written (rawConfig) and as read (config).
 */
data class ParallelClusterTemplate(
    val name: String,
    val profileName: String,
    val bucketArn: String,
    val ssmRoleArn: String,
    val s3RoleArn: String,
    val pclusterRoleArn: String,
    val rawConfig: String,
    val config: ParallelClusterConfig,
    override val backend: String
) : ClusterTemplate {

    /**
     * Computed on every read from config, so the queues reported always match the parsed
     * configuration.
     */
    override val templateInfo: TemplateInfo
        get() = TemplateInfo(config.queues)

    data class ParallelClusterConfig(val awsRegion: String, val scheduler: Scheduler, val queues: List<String>)
}
