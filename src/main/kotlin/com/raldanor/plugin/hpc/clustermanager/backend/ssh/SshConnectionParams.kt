/*
 * Declares what is needed to open an SSH connection to a host.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssh

/**
 * sshKey is the path of the private key file, ip the address of the host.
 */
interface SshConnectionParams {
    val sshKey: String
    val ip: String
}
