/*
 * Reads a scriptlet's settings from the Properties of its ScriptletEnvironment and serves them as
 * typed accessors. Most accessors look up a plain key and fail with IllegalArgumentException when
 * it is absent; a few substitute defaults. AWS settings fall back to HpcConfigOptions values when
 * the scriptlet leaves them blank or unset. Some lookups add the "hpc_" prefix to the key first.
 * Spooler accessors turn a URI property into SpoolerDetails through the environment.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_BUCKET_ARN
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_PROFILE_NAME
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_REGION
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_PCLUSTER_ROLE_ARN
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_S3_ROLE_ARN
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_SSM_ROLE_ARN
import com.raldanor.repository.SpoolerDetails
import java.util.stream.Collectors

/**
 * Each call re-reads the environment's Properties, except for the fallbacks that go through
 * envMap.
 */
class HpcScriptletProperties(private val raldanor: ScriptletEnvironment) : HpcProperties {

    companion object {
        const val HPC_OPTION_PREFIX = "hpc_"
    }

    private val environment = raldanor.environment

    /**
     * This is a snapshot taken at construction and is used only for the HpcConfigOptions
     * fallbacks, so properties added later do not reach those fallbacks.
     */
    private val envMap = environment.stringPropertyNames().associateWith { environment.getProperty(it) }

    override fun clusterId(): String {
        return requireProperty("cluster_id")
    }

    override fun ruleId(): String {
        return requireProperty("rule_id")
    }

    override fun jobId(): String {
        return requireProperty("job_id")
    }

    override fun actionName(): String {
        return requireProperty("action_name")
    }

    override fun submitCluster(): String {
        // The lookup goes through requireHpcProperty, so the key actually read is the prefix
        // followed by this name, not the name alone.
        return requireHpcProperty("_ef_submit_cluster")
    }

    override fun spoolerUri(): String {
        return requireProperty("EF_SPOOLER_URI")
    }

    override fun spooler(): SpoolerDetails {
        // getSpooler returning null for the URI becomes an IllegalArgumentException carrying this
        // message.
        return requireNotNull(raldanor.getSpooler(spoolerUri())) { "spooler must not be null" }
    }

    override fun applicationSpooler(): SpoolerDetails {
        return requireNotNull(raldanor.getSpooler(requireProperty("application_spooler_uri"))) { "application spooler must not be null" }
    }

    override fun spoolerName(): String {
        // The default argument is evaluated before the lookup, so spooler() runs and can throw
        // even when the prefixed EF_SPOOLER_NAME property is set.
        return hpcProperty("EF_SPOOLER_NAME", spooler().path)
    }

    override fun efRoot(): String {
        return requireProperty("EF_ROOT")
    }

    override fun efRootContext(): String {
        return requireProperty("EF_ROOT_CONTEXT")
    }

    override fun chartWidth(): String {
        return requireProperty("width")
    }

    override fun chartHeight(): String {
        return requireProperty("height")
    }

    override fun spoolerDir(): String {
        return requireProperty("hpc_spoolerdir")
    }

    override fun spoolerDirUri(): String {
        return "spooler://" + spoolerDir()
    }

    override fun path(): String {
        return requireProperty("hpc_path")
    }

    override fun vroot(): String {
        return requireProperty("hpc_vroot")
    }

    override fun queue(): String {
        return requireProperty("queue")
    }

    override fun jobname(): String {
        return requireProperty("jobname")
    }

    override fun project(): String {
        return requireProperty("project")
    }

    override fun stdout(): String {
        return requireProperty("stdout")
    }

    override fun stderr(): String {
        return requireProperty("stderr")
    }

    override fun resource(): String {
        return requireProperty("resource")
    }

    override fun host(): String {
        return requireProperty("host")
    }

    override fun submitopts(): String {
        return requireProperty("submitopts")
    }

    override fun commandType(): String {
        return requireProperty("command_type")
    }

    override fun command(): String {
        return requireProperty("command")
    }

    override fun input(): String {
        return requireProperty("input")
    }

    override fun templateId(): String {
        return requireProperty("template_id")
    }

    override fun templateName(): String {
        return requireProperty("template_name")
    }

    override fun templateType(): String {
        // An unset template_type gives "ParallelCluster3"; unlike the AWS settings, an empty value
        // set explicitly is returned as it is.
        return property("template_type", "ParallelCluster3")
    }

    override fun profileName(): String {
        // A missing key and a whitespace-only value both count as blank, so either one falls
        // through to the configured AWS profile option.
        return property("profile_name", "").ifBlank { HPCC_AWS_PROFILE_NAME.value(envMap) }
    }

    override fun bucketArn(): String {
        return property("bucket_arn", "").ifBlank { HPCC_AWS_BUCKET_ARN.value(envMap) }
    }

    override fun templateText(): String {
        return requireProperty("template_text")
    }

    override fun templateFile(): String {
        return requireProperty("template_file")
    }

    override fun clusterType(): String {
        return requireProperty("cluster_type")
    }

    override fun scheduler(): String {
        return requireProperty("scheduler")
    }

    override fun region(): String {
        return property("region", "").ifBlank { HPCC_AWS_REGION.value(envMap) }
    }

    override fun ssmRoleArn(): String {
        return property("ssm_role_arn", "").ifBlank { HPCC_SSM_ROLE_ARN.value(envMap) }
    }

    override fun s3RoleArn(): String {
        return property("s3_role_arn", "").ifBlank { HPCC_S3_ROLE_ARN.value(envMap) }
    }

    override fun pclusterRoleArn(): String {
        return property("pcluster_role_arn", "").ifBlank { HPCC_PCLUSTER_ROLE_ARN.value(envMap) }
    }

    override fun clusterName(): String {
        return requireProperty("cluster_name")
    }

    override fun userMode(): String {
        return requireProperty("user_mode")
    }

    override fun clusterQueues(): String {
        return requireProperty("cluster_queues")
    }

    override fun fileNames(): String {
        return requireProperty("file_names")
    }

    override fun sortBy(): String {
        return requireProperty("sort_by")
    }

    override fun properties(): MutableMap<String, String> {
        // stringPropertyNames only lists entries whose key and value are both strings, so no null
        // reaches Collectors.toMap; each call builds a new map that callers may change freely.
        return environment.stringPropertyNames().stream()
            .collect(Collectors.toMap({ it }, { environment.getProperty(it) }))
    }

    // Only the prefixed properties, keyed by their name without the prefix
    override fun hpcProperties(): MutableMap<String, String> {
        // For example, "hpc_path" becomes "path", while "path" on its own is left out; removing a
        // fixed prefix cannot make two keys collide, so toMap cannot throw on a duplicate key.
        return environment.stringPropertyNames().stream()
            .filter { it.startsWith(HPC_OPTION_PREFIX) }
            .collect(Collectors.toMap({ it.removePrefix(HPC_OPTION_PREFIX) }, { environment.getProperty(it) }))
    }

    private fun requireHpcProperty(propertyName: String): String {
        // The error message names the prefixed key, such as "hpc_x" for the name "x".
        return requireNotNull(hpcProperty(propertyName)) { "${HPC_OPTION_PREFIX}$propertyName property should not be null" }
    }

    private fun hpcProperty(propertyName: String): String? {
        return environment.getProperty("$HPC_OPTION_PREFIX$propertyName")
    }

    private fun hpcProperty(propertyName: String, defaultValue: String): String {
        // The default is returned only when the prefixed key is absent; a key that is present with
        // an empty value still returns the empty value.
        return environment.getProperty("$HPC_OPTION_PREFIX$propertyName", defaultValue)
    }

    private fun requireProperty(propertyName: String): String {
        // The shared message is the key followed by "should not be null", for example "queue
        // should not be null".
        return requireProperty(propertyName, "$propertyName should not be null")
    }

    private fun requireProperty(propertyName: String, errorMessage: String): String {
        // requireNotNull turns a missing key into an IllegalArgumentException; an empty string is
        // returned as a valid value.
        return requireNotNull(environment.getProperty(propertyName)) { errorMessage }
    }

    private fun property(propertyName: String): String? {
        return environment.getProperty(propertyName)
    }

    private fun property(propertyName: String, defaultValue: String): String {
        // The default applies only to an absent key; the AWS accessors pass an empty default so
        // that ifBlank can treat absent and blank the same way.
        return environment.getProperty(propertyName, defaultValue)
    }
}
