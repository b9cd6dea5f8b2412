/*
 * Drives the pcluster tool of ParallelCluster 3 through local bash, with temporary credentials in
 * the environment. It implements ParallelClusterClient and adds two dry-run validations. Every
 * command goes through run, which fetches credentials each time. From there, either execute throws
 * on a non-zero exit and otherwise only logs, or clusterInfo and clusterList inspect the result
 * themselves and parse the JSON printed on standard output. Commands that take a configuration are
 * wrapped in withConfigFile, so the YAML exists on disk only while the command runs. Every
 * argument is passed through shellQuote.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommandResult
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterHostStatus
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterStatus
import java.io.File
import org.apache.avalon.framework.logger.Logger

/**
 * The ParallelCluster 3 command line, whose commands answer in JSON. The configuration files are
 * written to temporary files, deleted once the command has run.
 */
class ParallelCluster3Cli(private val log: Logger, private val credentialsProvider: TemporaryCredentialsProvider) : ParallelClusterClient {

    override fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo? {
        // Calls run directly rather than execute, because here a failed command is turned into a
        // result instead of an exception.
        val result = run("pcluster describe-cluster --cluster-name ${shellQuote(cluster.id)} --region ${shellQuote(cluster.options.region)}")
        return if (result.exitValue != 0) {
            // Only a cluster reported as not existing is treated as deleted; any other failure
            // yields null.
            if (result.stdout.contains("does not exist")) {
                log.warn("Cluster ${cluster.id} is deleted")
                ParallelClusterInfo(ParallelClusterStatus.DELETED)
            } else {
                log.error("Cluster status retrieval for cluster ${cluster.id} failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
                null
            }
        } else {
            // Only a zero exit reaches this parse. It throws if standard output is not a JSON
            // object.
            val json = JsonParser.parseString(result.stdout).asJsonObject
            // The head node is not described until it has been launched
            val headNode = json.getAsJsonObject("headNode")
            // Fields missing from the JSON become null or UNKNOWN through text, hostStatus and
            // clusterStatus. clusterUser is not read and keeps its null default.
            ParallelClusterInfo(
                clusterStatus = clusterStatus(json.text("clusterStatus")),
                masterServerStatus = hostStatus(headNode?.text("state")),
                computeFleetStatus = hostStatus(json.text("computeFleetStatus")),
                masterPrivateIp = headNode?.text("privateIpAddress"),
                instanceId = headNode?.text("instanceId"),
                cloudformationStackArn = json.text("cloudformationStackArn")
            )
        }
    }

    override fun createCluster(region: String, config: String, name: String) = withConfigFile(config) {
        // it is the path of the temporary YAML file. The file is deleted once execute returns or
        // throws.
        execute("pcluster create-cluster --cluster-name ${shellQuote(name)} --cluster-configuration ${shellQuote(it)} --region ${shellQuote(region)}", "create")
    }

    override fun updateCluster(region: String, config: String, name: String) = withConfigFile(config) {
        execute("pcluster update-cluster --cluster-name ${shellQuote(name)} --cluster-configuration ${shellQuote(it)} --region ${shellQuote(region)}", "update")
    }

    override fun deleteCluster(region: String, name: String) =
        execute("pcluster delete-cluster --cluster-name ${shellQuote(name)} --region ${shellQuote(region)}", "delete")

    override fun stopCluster(region: String, name: String) =
        execute("pcluster update-compute-fleet --cluster-name ${shellQuote(name)} --status STOP_REQUESTED --region ${shellQuote(region)}", "stop")

    override fun startCluster(region: String, name: String) =
        execute("pcluster update-compute-fleet --cluster-name ${shellQuote(name)} --status START_REQUESTED --region ${shellQuote(region)}", "start")

    /**
     * A non-zero exit throws.
     */
    override fun clusterList(region: String): Map<String, ParallelClusterState> {
        val result = run("pcluster list-clusters --region ${shellQuote(region)}")
        if (result.exitValue != 0) {
            log.error("Cluster list retrieval failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
            throw Exception("List clusters failed")
        }
        // Each entry becomes clusterName mapped to its state. A missing name becomes an empty key,
        // and associate keeps the last entry when a name repeats.
        return JsonParser.parseString(result.stdout).asJsonObject.getAsJsonArray("clusters")
            .map { it.asJsonObject }
            .associate { it.text("clusterName").orEmpty() to clusterStatus(it.text("clusterStatus")).efState }
    }

    /**
     * Throws when ParallelCluster rejects the configuration; nothing is created.
     */
    fun validateClusterConfig(region: String, config: String) = withConfigFile(config) {
        // The fixed name only satisfies the command line. With --dryrun true the configuration is
        // checked and no cluster is created.
        execute("pcluster create-cluster --dryrun true --cluster-name ef-validation " +
            "--cluster-configuration ${shellQuote(it)} --region ${shellQuote(region)}", "validate")
    }

    /**
     * Throws when ParallelCluster rejects the update of the cluster; nothing is updated.
     */
    fun validateClusterUpdate(region: String, clusterId: String, config: String) = withConfigFile(config) {
        execute("pcluster update-cluster --dryrun true --cluster-name ${shellQuote(clusterId)} " +
            "--cluster-configuration ${shellQuote(it)} --region ${shellQuote(region)}", "validate update")
    }

    // Credentials are fetched again for every command.
    private fun run(command: String): ShellCommandResult {
        log.debug("[PCLUSTER] launching command <<$command>>")
        // The map is added to the environment bash inherits, so the credentials reach pcluster
        // without appearing in the command or in the debug log.
        return ShellCommand.execBash(credentialsProvider.credentialsMap(), command)
    }

    private fun execute(command: String, alias: String) {
        val result = run(command)
        if (result.exitValue != 0) {
            // The alias names the operation in the message, e.g. "Cluster stop failed with exit
            // code 1, ...".
            throw Exception("Cluster $alias failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
        }
        log.debug("[pcluster $alias] output ${result.stdout}")
    }

    private fun <T> withConfigFile(config: String, block: (String) -> T): T {
        // createTempFile gives each call its own file, so concurrent commands never share a
        // configuration.
        val file = File.createTempFile("pcluster-", ".yaml")
        try {
            file.writeText(config)
            return block(file.path)
        } finally {
            // Runs even when the block throws, so a failed command does not leave its
            // configuration on disk.
            file.delete()
        }
    }

    /**
     * A missing key and an explicit JSON null both give null.
     */
    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    // Values are matched by name, written in upper case with underscores, e.g. "shutting-down"
    private fun hostStatus(value: String?): ParallelClusterHostStatus =
        ParallelClusterHostStatus.values().firstOrNull { it.name == value?.uppercase()?.replace('-', '_') }
            ?: ParallelClusterHostStatus.UNKNOWN

    /**
     * Unlike host statuses, cluster statuses are compared exactly as given, so any other spelling
     * falls to UNKNOWN.
     */
    private fun clusterStatus(value: String?): ParallelClusterStatus =
        ParallelClusterStatus.values().firstOrNull { it.name == value } ?: ParallelClusterStatus.UNKNOWN

    /**
     * Same escaping as RemoteCommand.quote: a'b becomes 'a'\''b', one bash word.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
