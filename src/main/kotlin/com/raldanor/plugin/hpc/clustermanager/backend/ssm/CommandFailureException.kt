/*
 * Carries both streams of a failed command: stderr becomes the message and stdout is kept in
 * output.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

/**
 * A command that ran and ended with an error; output is its standard output.
 */
class CommandFailureException(stdout: String, stderr: String, cause: Throwable) : Exception(stderr, cause) {
    val output: String = stdout
}
