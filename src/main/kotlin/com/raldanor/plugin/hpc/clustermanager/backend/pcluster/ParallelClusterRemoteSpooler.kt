/*
 * Builds the shell scripts that carry an application's spooler from the local spooler folder
 * through the cluster bucket to the head node and back, and lists a head node folder over SSM. The
 * cluster is found in storage once and gives both the S3 settings and the SSM connection.
 * Whole-spooler copies share one tar name per application, while copies of single files use a tar
 * named from the caller's s3UUID.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Scripts
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.FileType
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import java.time.Instant
import java.time.ZoneId

/**
 * The spooler of an application on the head node: scripts moving it between the local spooler,
 * the bucket of its cluster and the head node, and the listing of its files.
 */
class ParallelClusterRemoteSpooler(private val container: PluginContainer, private val application: ApplicationData) {

    private val remote = RemoteApplication(container, application)
    private val cluster = cluster(container.storage(), application)
    private val s3Scripts = S3Scripts(container.log(), cluster.s3ConnectionParameters())
    private val tarFileName = s3Scripts.tarFileName("spooler", application.id)

    fun copyApplicationDataFromLocalToS3Script(): String =
        s3Scripts.copyFromLocalDirScript(application.spooler.path, remote.s3SpoolerPath(), tarFileName)

    fun copyApplicationDataFromS3ToRemoteDirScript(): String =
        s3Scripts.copyToRemoteDirScript(remote.s3SpoolerPath(), remote.remoteSpoolerPath(), tarFileName)

    /**
     * remoteFiles holds one file name a line, relative to path in the remote spooler.
     */
    fun copyFilesFromRemoteDirToS3Script(remoteFiles: String, path: String, s3UUID: String): String =
        s3Scripts.copyFromRemoteDirScript(remoteFiles, remotePath(path), remote.s3SpoolerPath(), s3Scripts.tarFileName("files", s3UUID))

    /**
     * The archive name is built from s3UUID, so this must get the same s3UUID that
     * copyFilesFromRemoteDirToS3Script used, and run after it.
     */
    fun copyFilesFromS3ToLocalDirScript(s3UUID: String, localSpooler: String): String =
        s3Scripts.copyToLocalScript(s3Scripts.tarFileName("files", s3UUID), remote.s3SpoolerPath(), localSpooler)

    fun deleteRemoteHostSpoolerScript(): String = "rm -rf ${shellQuote(remote.remoteSpoolerPath())}"

    fun deleteS3SpoolerScript(): String = s3Scripts.removeFolderScript(remote.s3SpoolerPath())

    /**
     * The files and folders directly in path of the remote spooler. sortBy names the field to
     * sort on: "type", "lastModified", "size" or, by default, "name".
     */
    fun browseRspooler(path: String, sortBy: String): List<SpoolerFileInfo> {
        // For each entry directly in the folder, find prints its type letter, its size in bytes,
        // its modification time in epoch seconds with a fraction, and its name.
        val output = SsmBackend(container, cluster.connectionParams())
            .runCommand("find ${shellQuote(remotePath(path))} -mindepth 1 -maxdepth 1 -printf '%y %s %T@ %f\\n'")
        val files = output.lines().filter { it.isNotBlank() }.map { line ->
            val (type, size, time, name) = line.split(" ", limit = 4)
            SpoolerFileInfo(
                if (type == "d") FileType.FOLDER else FileType.FILE,
                Instant.ofEpochMilli((time.toDouble() * 1000).toLong()).atZone(ZoneId.of("UTC")),
                size,
                name
            )
        }
        return when (sortBy) {
            "type" -> files.sortedBy { it.type }
            "lastModified" -> files.sortedBy { it.lastModified }
            "size" -> files.sortedBy { it.size.toLong() }
            else -> files.sortedBy { it.name }
        }
    }

    /**
     * path is appended after a slash, so an empty path lists the spooler folder itself.
     */
    private fun remotePath(path: String): String = "${remote.remoteSpoolerPath()}/$path"

    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
