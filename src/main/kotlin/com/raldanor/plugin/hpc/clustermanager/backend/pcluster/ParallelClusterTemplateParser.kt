/*
 * Turns template data whose type option is ParallelCluster3 into a ParallelClusterTemplate. accept
 * is the check to make before calling parse. parse reads the required options and parses the YAML
 * configuration once, keeping both the text and the values read from it. Bad input throws during
 * parse instead of giving a partial template.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.clustermanager.TemplateParser
import com.raldanor.plugin.hpc.common.model.TemplateData

/**
 * Reads ParallelCluster 3 templates. Their options hold the AWS settings and, under "config", the
 * cluster configuration in YAML. The backend is the option "backend" when set, otherwise
 * "<type>_<scheduler>", e.g. "ParallelCluster3_slurm".
 */
object ParallelClusterTemplateParser : TemplateParser<ParallelClusterTemplate> {

    override fun accept(data: TemplateData): Boolean = data.options["type"] == "ParallelCluster3"

    /**
     * The options map is the receiver here, so get reads an option by name.
     */
    override fun parse(data: TemplateData): ParallelClusterTemplate = with(data.options) {
        val rawConfig = requireParameter("config")
        // The configuration is parsed before the other options are read, so a bad configuration
        // throws even when other required options are also missing.
        val config = parseConfig(rawConfig)
        // With no backend option, a template whose scheduler is slurm gets the backend
        // "ParallelCluster3_slurm", because the type option is ParallelCluster3 whenever accept
        // passed.
        ParallelClusterTemplate(
            name = data.name,
            profileName = requireParameter("profileName"),
            bucketArn = requireParameter("bucketArn"),
            ssmRoleArn = requireParameter("ssmRoleArn"),
            s3RoleArn = requireParameter("s3RoleArn"),
            pclusterRoleArn = requireParameter("pclusterRoleArn"),
            rawConfig = rawConfig,
            config = config,
            backend = get("backend") ?: "${requireParameter("type")}_${config.scheduler.name.lowercase()}"
        )
    }

    /**
     * Region, Scheduling/Scheduler and the names of Scheduling/SlurmQueues are read; a missing
     * region or an unknown scheduler throws IllegalArgumentException.
     */
    private fun parseConfig(rawConfig: String): ParallelClusterTemplate.ParallelClusterConfig {
        val root = ObjectMapper(YAMLFactory()).readTree(rawConfig)
        val scheduling = root.path("Scheduling")
        // path gives a missing node instead of null. A missing Scheduling block therefore gives
        // empty scheduler text, which valueOf rejects with IllegalArgumentException, and an empty
        // queue list. A Region that is not text gives null and throws as well.
        return ParallelClusterTemplate.ParallelClusterConfig(
            awsRegion = root.path("Region").textValue() ?: throw IllegalArgumentException("Missing <<Region>> in cluster configuration"),
            scheduler = Scheduler.valueOf(scheduling.path("Scheduler").asText().uppercase()),
            queues = scheduling.path("SlurmQueues").map { it.path("Name").asText() }
        )
    }
}
