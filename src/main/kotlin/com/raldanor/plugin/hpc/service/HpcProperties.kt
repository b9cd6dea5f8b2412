/*
 * Exposes each request input as a getter, so actions read values by name instead of by map key.
 * Most values are Strings. spooler and applicationSpooler return SpoolerDetails, and properties
 * and hpcProperties give the raw maps.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.repository.SpoolerDetails

/**
 * The request properties of an HPC service call: the options of the SDF action and the portal
 * variables, with the HPCC_* configuration as fallback where noted in HpcScriptletProperties.
 */
@Suppress("TooManyFunctions")
interface HpcProperties {
    fun clusterId(): String
    fun ruleId(): String
    fun jobId(): String
    fun actionName(): String
    fun submitCluster(): String
    fun spoolerUri(): String
    fun spooler(): SpoolerDetails
    fun applicationSpooler(): SpoolerDetails
    fun spoolerName(): String
    fun efRoot(): String
    fun efRootContext(): String
    fun chartWidth(): String
    fun chartHeight(): String
    /**
     * CopyToLocalSpoolerAction passes this as the local spooler that receives the copied files.
     */
    fun spoolerDir(): String
    /**
     * DeleteRemoteDataAction passes this as the spooler URI whose remote data is deleted.
     */
    fun spoolerDirUri(): String
    fun path(): String
    /**
     * Must hold a remote spooler URI with the application id in its fourth colon-separated field,
     * since the browse and copy actions pass it to applicationId.
     */
    fun vroot(): String
    fun queue(): String
    fun jobname(): String
    fun project(): String
    fun stdout(): String
    fun stderr(): String
    fun resource(): String
    fun host(): String
    fun submitopts(): String
    fun commandType(): String
    fun command(): String
    fun input(): String
    /**
     * Read by CreateClusterAction and DeleteTemplateAction.
     */
    fun templateId(): String
    fun templateName(): String
    fun templateType(): String
    fun profileName(): String
    fun bucketArn(): String
    fun templateText(): String
    fun templateFile(): String
    fun clusterType(): String
    fun scheduler(): String
    fun region(): String
    fun ssmRoleArn(): String
    fun s3RoleArn(): String
    fun pclusterRoleArn(): String
    /**
     * CreateClusterAction puts clusterName and userMode into the creation input map under those
     * same key names.
     */
    fun clusterName(): String
    fun userMode(): String
    fun clusterQueues(): String
    /**
     * A single string that CopyToLocalSpoolerAction passes on as it is.
     */
    fun fileNames(): String
    /**
     * Passed unchanged to ClusterManager.browseRspooler.
     */
    fun sortBy(): String
    fun properties(): MutableMap<String, String>
    /**
     * The hpc_ prefixed properties, keyed by their name without the prefix.
     */
    fun hpcProperties(): MutableMap<String, String>
}
