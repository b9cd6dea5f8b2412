/*
 * Wraps the pcluster command-line tool behind ParallelClusterClient. Each operation builds a bash
 * command string with single-quoted arguments, runs it through ShellCommand with the temporary
 * credentials map, and checks the exit code before parsing stdout. A status lookup parses "key:
 * value" lines into ParallelClusterStatusResult. Unless creation is still in progress, it then
 * resolves the main node's instance id, either from the cluster options or from an EC2 tag query.
 * Creation first writes the config text to a fresh file and passes that path, and listing parses
 * whitespace-separated name and status lines.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommandResult
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterHostStatus
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterStatus
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterStatus.CREATE_IN_PROGRESS
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterStatus.DELETED
import com.raldanor.util.FileSystem
import java.util.UUID
import org.apache.avalon.framework.logger.Logger
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest
import software.amazon.awssdk.services.ec2.model.Filter

/**
 * The one credentials provider serves two roles: its credentials map goes to every shell command,
 * and it is also passed as the AwsCredentialsProvider for EC2 lookups.
 */
class ParallelCluster2Cli(private val log: Logger, private val credentialsProvider: TemporaryCredentialsProvider) : ParallelClusterClient {

    /**
     * Get main node details for selected cluster.
     */
    data class MainNode(val instanceId: String)
    /**
     * A stored instanceId wins. Otherwise EC2 is asked for instances tagged with this cluster id
     * and node type "Master", and the first instance of the first reservation is used.
     */
    private fun mainNode(cluster: ParallelCluster): MainNode? {
        val instanceId = cluster.options.instanceId
        return if (instanceId == null) {
            log.debug("Retrieving EC2 information for cluster ${cluster.id}")
            // A new EC2 client is built for each lookup, and use closes it once the query returns.
            ec2Client(credentialsProvider, cluster.options.region).use { client -> client
                .describeInstances(DescribeInstancesRequest.builder().filters(
                    // Instances tagged with the cluster name and the main node type
                    Filter.builder().name("tag:ClusterName").values(cluster.id).build(),
                    Filter.builder().name("tag:aws-parallelcluster-node-type").values("Master").build()
                ).build())
                .reservations()
                .firstOrNull()?.instances()?.firstOrNull()?.let { MainNode(it.instanceId()) } }
                ?: run {
                    // Reached when the query yields no reservation or no instance, so the caller
                    // gets null.
                    log.error("clusterInfo(${cluster.id}: EC2 returned unexpected result, returning null and retrying")
                    null
                }
        } else {
            MainNode(instanceId)
        }
    }

    /**
     * A non-zero exit is treated as a deletion only when the trimmed stderr ends with "does not
     * exist"; any other failure yields null. For example, stderr "Stack x does not exist\n" gives
     * ParallelClusterInfo(DELETED).
     */
    override fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo? {
        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), "pcluster status ${shellQuote(cluster.id)} --region ${shellQuote(cluster.options.region)} -nw")
        return if (result.exitValue != 0) {
            if (result.stderr.trim().endsWith("does not exist")) {
                log.warn("Cluster ${cluster.id} is deleted")
                ParallelClusterInfo(DELETED)
            } else {
                log.error("Cluster status retrieval for cluster ${cluster.id} failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
                null
            }
        } else {
            val parallelClusterStatus = parallelClusterStatusResult(result)
            // While the cluster is being created there is no EC2 lookup, and neither the user nor
            // the private IP is passed on.
            if (parallelClusterStatus.clusterStatus == CREATE_IN_PROGRESS) {
                ParallelClusterInfo(
                    clusterStatus = parallelClusterStatus.clusterStatus,
                    masterServerStatus = parallelClusterStatus.masterServerStatus,
                    computeFleetStatus = parallelClusterStatus.computeFleetStatus)
            } else {
                // The return inside let leaves clusterInfo directly. If mainNode gives null, the
                // whole result is null even though the status command succeeded.
                mainNode(cluster)?.let { mainNode ->
                    return ParallelClusterInfo(
                        clusterStatus = parallelClusterStatus.clusterStatus,
                        masterServerStatus = parallelClusterStatus.masterServerStatus,
                        clusterUser = parallelClusterStatus.clusterUser,
                        masterPrivateIp = parallelClusterStatus.masterPrivateIp,
                        instanceId = mainNode.instanceId,
                        computeFleetStatus = parallelClusterStatus.computeFleetStatus
                    )
                }
            }
        }
    }

    /**
     * The config is saved before the command is built, because the command needs the file's path.
     * Failures surface as the exception thrown by execute.
     */
    override fun createCluster(region: String, config: String, name: String) =
        execute(clusterCreateCommand(region, name, saveConfigFile(config)), "create")


    override fun updateCluster(region: String, config: String, name: String) = throw NotImplementedError("pcluster update not implemented")

    override fun deleteCluster(region: String, name: String) =
        execute(clusterDeleteCommand(region, name), "delete")


    override fun stopCluster(region: String, name: String) = throw NotImplementedError("pcluster stop not implemented")

    override fun startCluster(region: String, name: String) = throw NotImplementedError("pcluster start not implemented")

    /**
     * A non-zero exit throws after logging. On success, each parsed status is mapped through its
     * efState, keyed by cluster name.
     */
    override fun clusterList(region: String): Map<String, ParallelClusterState> = listClustersCommand(region).let {
        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), it)
        if (result.exitValue != 0) {
            log.error("Cluster list retrieval failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
            throw Exception("List clusters failed")
        }
        clusterListResult(result).mapValues { entry -> entry.value.efState }
    }

    /**
     * Execute commands against ParallelCluster CLI and check for errors
     */
    private fun execute(command: String, alias: String) {
        // On failure the exception carries the exit code and both output streams; on success only
        // stdout is logged.
        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), command)
        if (result.exitValue != 0) {
            throw Exception("Cluster $alias failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
        }
        log.debug("[pcluster $alias] output ${result.stdout}")
    }

    // dependencies

    private fun saveConfigFile(config: String): String {
        // The path is returned from inside also, after the text has been written, so the caller
        // receives the file it points at.
        configFilePath().also { path ->
            fileSystem().writeText(path, config)
            return path
        }
    }

    /**
     * Wrapping in single quotes stops bash from expanding anything. Each embedded quote becomes
     * '\'' (close, escaped quote, reopen), so O'Neil turns into 'O'\''Neil'.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * A random UUID gives each call its own file name, so separate creates do not overwrite each
     * other's config.
     */
    private fun configFilePath() = "/tmp/templates/${UUID.randomUUID()}"
    private fun fileSystem() = FileSystem
    private fun shellCommand() = ShellCommand
    private fun ec2Client(credentialsProvider: AwsCredentialsProvider, region: String): Ec2Client =
        Ec2Client.builder()
            .credentialsProvider(credentialsProvider)
            .region(Region.of(region))
            .build()

    /**
     * For region us-east-1, name c1 and path p, this yields "pcluster create -c 'p' -r 'us-east-1'
     * -nw" followed by three spaces and then 'c1'. Bash splits on whitespace, so the extra spaces
     * add no arguments.
     */
    fun clusterCreateCommand(region: String, name: String, configFilePath: String): String =
        ("pcluster create " + "-c ${shellQuote(configFilePath)} " +
            "-r ${shellQuote(region)} " +
            "-nw " +
            "" + " " +
            "" + " " +
            shellQuote(name))
            .also {
                log.debug("[PCLUSTER] [CREATE] launching command <<$it>>")
            }

    fun clusterDeleteCommand(region: String, name: String): String =
        "pcluster delete -r ${shellQuote(region)} -nw ${shellQuote(name)}".also{ log.debug("[PCLUSTER] [DELETE] launching command <<$it>>") }

    private fun listClustersCommand(region: String) = "pcluster list -r ${shellQuote(region)}".also { log.debug("[PCLUSTER] [LIST] launching command <<$it>>") }

    /**
     * Each line is split at its first colon only, so "a: b: c" gives key "a" and value "b: c". A
     * line with no colon maps to null, and a later duplicate key replaces an earlier one. Statuses
     * must match an enum name exactly after trimming; anything else, including a missing key,
     * becomes UNKNOWN.
     */
    class ParallelClusterStatusResult(output: String) {
        val masterServerStatus: ParallelClusterHostStatus
        val masterPrivateIp: String?
        val clusterUser: String?
        val computeFleetStatus: ParallelClusterHostStatus
        val clusterStatus: ParallelClusterStatus

        init {
            val lines = output.lines()
            val map = lines.map {
                val s = it.split(":", limit = 2)
                s[0].trim() to if (s.size > 1) s[1].trim() else null
            }.toMap()
            masterServerStatus  = ParallelClusterHostStatus.values().firstOrNull { it.name == map.get("MasterServer") } ?: ParallelClusterHostStatus.UNKNOWN
            masterPrivateIp     = map.get("MasterPrivateIP")
            clusterUser         = map.get("ClusterUser")
            computeFleetStatus  = ParallelClusterHostStatus.values().firstOrNull { it.name == map.get("ComputeFleetStatus") } ?: ParallelClusterHostStatus.UNKNOWN
            clusterStatus       = ParallelClusterStatus.values().firstOrNull { it.name == map.get("Status") } ?: ParallelClusterStatus.UNKNOWN
        }
    }

    private fun parallelClusterStatusResult(result: com.raldanor.plugin.hpc.clustermanager.backend.ShellCommandResult): ParallelClusterStatusResult {
        return ParallelClusterStatusResult(result.stdout)
    }

    /**
     * Each non-blank line is split on runs of whitespace: the first token is the name and the
     * second the status, and any further tokens are ignored. For example, "c1   CREATE_COMPLETE
     * extra" maps c1 to CREATE_COMPLETE. A line with a single token makes s[1] throw
     * IndexOutOfBoundsException. An unmatched status becomes UNKNOWN, and a repeated name keeps
     * its last status.
     */
    class ListClustersResult(output: String) {
        val clusters: Map<String, ParallelClusterStatus>

        init {
            val mapNameStatus = output.lines()
                .map { it.trim() }
                .filterNot { it.isBlank() }
                .map {
                    val s = it.split(Regex("\\s+"))
                    s[0].trim() to s[1].trim()
                }.toMap()

            clusters = mapNameStatus.mapValues { pair ->
                ParallelClusterStatus.values().firstOrNull { it.name == pair.value } ?: ParallelClusterStatus.UNKNOWN
            }
        }
    }

    private fun clusterListResult(result: ShellCommandResult): Map<String, ParallelClusterStatus> {
        return ListClustersResult(result.stdout).clusters
    }

}
