/*
 * Runs scp and ssh as local processes through ShellCommand, aimed at the host and private key held
 * in the connection parameters, and logs each process's stdout and stderr at debug level.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssh

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import java.nio.file.Files
import java.nio.file.Paths
import org.apache.avalon.framework.logger.Logger

class SshBackend(
    private val log: Logger,
    private val connectionParams: SshConnectionParams
) {

    fun scp(user: String, from: String, to: String) {
        val pemKey = connectionParams.sshKey
        val ipAddress = connectionParams.ip
        // A local directory as the source adds -r so scp copies it recursively; Files.isDirectory
        // is false for a missing path, so such a path gets a plain copy.
        val recursive = if (Files.isDirectory(Paths.get(from))) arrayOf("-r") else arrayOf()
        val (stdout, stderr) = ShellCommand.exec(
            "scp", "-o", "StrictHostKeyChecking=no", "-o",
            "UserKnownHostsFile=/dev/null", "-i", pemKey, *recursive, from, "$user@$ipAddress:$to"
        )
        log.debug("stdout $stdout, stderr $stderr")
    }

    fun ssh(user: String, command: String): String {
        val pemKey = connectionParams.sshKey
        val ipAddress = connectionParams.ip
        val (stdout, stderr) = ShellCommand.exec(
            "ssh", "-o", "StrictHostKeyChecking=no", "-o",
            "UserKnownHostsFile=/dev/null", "-i", pemKey, "$user@$ipAddress", command
        )
        log.debug("stdout $stdout, stderr $stderr")
        // Only stdout reaches the caller; stderr is only logged, so callers never see the remote
        // error text.
        return stdout
    }

}
