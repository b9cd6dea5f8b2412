package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3ConnectionParams
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import com.google.gson.Gson
import software.amazon.awssdk.arns.Arn

/**
 * Represents a ParallelCluster in terms of its integration in RaldaNor.
 *
 * This component holds all information needed by RaldaNor to get some or all information about
 * this ParallelCluster.
 *
 * @extractMembers plain
 */
data class ParallelCluster(
    val id: String,
    val label: String,
    val state: ParallelClusterState,
    val backendName: String,
    val scheduler: Scheduler,
    val queues: List<String>,
    val acl: AclData,
    val remoteUserMapper: RemoteUserMapper,
    val options: ParallelClusterOptions
)
{
    /**
     * Rebuilds a cluster from its stored form; Scheduler.valueOf throws on an unknown scheduler
     * name. Gson fills the options without running the Kotlin constructor, so fields missing from
     * the JSON can end up null despite non-null types.
     */
    constructor(cluster: ClusterData) :
            this(id = cluster.id,
                 label = cluster.label,
                 state = ParallelClusterState.from(cluster),
                 backendName = cluster.backendName,
                 scheduler = Scheduler.valueOf(cluster.scheduler),
                 queues = cluster.queues,
                 acl = cluster.acl,
                 remoteUserMapper = cluster.remoteUserMapper,
                 options = Gson().fromJson(cluster.options, ParallelClusterOptions::class.java)
                )

    /**
     * Same as above, but the options come from a raw key/value map instead of stored JSON, so
     * required keys are checked.
     */
    constructor(cluster: ClusterData, input: Map<String,String?>) :
            this(id = cluster.id,
                 label = cluster.label,
                 state = ParallelClusterState.from(cluster),
                 backendName = cluster.backendName,
                 scheduler = Scheduler.valueOf(cluster.scheduler),
                 queues = cluster.queues,
                 acl = cluster.acl,
                 remoteUserMapper = cluster.remoteUserMapper,
                 options = ParallelClusterOptions(input)
                )

    /**
     * Translates this ParallelCluster into the common representation of the state.
     */
    fun commonState(): ClusterState = state.commonState()

    /**
     * Converts this ParallelCluster instance to the common representation as parameter of a ClusterManager
     */
    fun clusterData(): ClusterData {
        // Must stay the inverse of the ClusterData constructor: scheduler is stored by enum name
        // and options as Gson JSON.
        return ClusterData(id,
                           label,
                           commonState(),
                           backendName,
                           scheduler.name,
                           queues,
                           acl,
                           remoteUserMapper,
                           Gson().toJson(options))
    }

    /**
     * Values are copied from options when this is called, so later calls are needed to see a
     * different cluster.
     */
    fun connectionParams(): ParallelClusterConnectionParams =
        object: ParallelClusterConnectionParams {
            override val profileName: String = options.profileName
            override val region: String = options.region
            // Evaluated when the object is built, so connectionParams() itself throws if
            // instanceId is null, not a later SSM call.
            override val instanceId: String = options.instanceId
                ?: throw IllegalArgumentException("ParallelCluster master node instanceId must be set before using an SSM Connection")
            override val ssmRoleArn: String = options.ssmRoleArn
        }

    fun s3ConnectionParameters(): S3ConnectionParams =
        object: S3ConnectionParams {
            override val profileName: String = options.profileName
            override val region: String = options.region
            // The bucket name is the resource part of the ARN, e.g. "arn:aws:s3:::my-bucket" gives
            // "my-bucket"; a malformed ARN makes Arn.fromString throw.
            override val bucketName = Arn.fromString(options.bucketArn).resourceAsString()
            override val roleArn: String = options.s3RoleArn
        }

    interface ParallelClusterConnectionParams: SsmConnectionParams

    /**
     * Stores a ParallelCluster-specific options which must be used to perform complex in
     * interaction between RaldaNor and the ParallelCluster.
     *
     * These values are required by the cluster-manager to correctly access the cluster.
     *
     * @property pclusterRoleArn AWS Role to assume when acting on ParallelCluster CLI
     * @property ssmRoleArn AWS Role to assume when accessing the Master Node using SSM Connections
     * @property s3RoleArn AWS Role to assume when accessing the S3 bucket referred to this cluster
     * @property bucketArn Arn of the S3 bucket referred to this cluster.
     * @property profileName Profile to use when acting on ParallelCluster CLI.
     * @property region Region for this cluster
     * @property config Configuration file used to create this cluster, or null
     * @property cloudformationStackArn Arn for the cloudformation stack which stores all related AWS resources
     * @property instanceId instanceId of the masterNode
     *
     * @extractMembers plain
     */
    data class ParallelClusterOptions(
        val profileName: String,
        val region: String,
        val config: String? = null,
        val bucketArn: String,
        val ssmRoleArn: String,
        val s3RoleArn: String,
        val pclusterRoleArn: String,
        val cloudformationStackArn: String? = null,
        val instanceId: String? = null
    )
    {
        /**
         * Each requireNotNull throws IllegalArgumentException when the key is absent or mapped to
         * null; only config, cloudformationStackArn and instanceId may be missing.
         */
        constructor(input: Map<String,String?>): this(
                profileName = requireNotNull(input["profileName"]),
                region = requireNotNull(input["region"]),
                config = input["config"],
                bucketArn = requireNotNull(input["bucketArn"]),
                ssmRoleArn = requireNotNull(input["ssmRoleArn"]),
                s3RoleArn = requireNotNull(input["s3RoleArn"]),
                pclusterRoleArn = requireNotNull(input["pclusterRoleArn"]),
                cloudformationStackArn = input["cloudformationStackArn"],
                instanceId = input["instanceId"]
        )
    }
}
