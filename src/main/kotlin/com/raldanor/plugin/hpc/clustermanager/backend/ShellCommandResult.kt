package com.raldanor.plugin.hpc.clustermanager.backend

/**
 * Exit value and captured output text of one finished bash process.
 */
data class ShellCommandResult(val exitValue: Int, val stdout: String, val stderr: String)
