/*
 * Starts local bash or program processes, writes or closes their standard input, and then reads
 * standard output and error together through output before waiting for the exit. Both exec
 * variants share that reading step.
 */
package com.raldanor.plugin.hpc.clustermanager.backend

import java.util.concurrent.CompletableFuture

/**
 * Runs programs on the portal host, as the portal user, and collects their output.
 */
object ShellCommand {

    /**
     * Runs command with "bash -c", or else script on the standard input of bash. The entries of
     * env are added to the environment of the portal process.
     */
    fun execBash(env: Map<String, String> = emptyMap(), command: String? = null, script: String? = null): ShellCommandResult {
        // With a command, bash -c runs it and stdin is only closed. Without one, bash -s reads the
        // script from stdin; if script is null too, bash reads empty input.
        val process = ProcessBuilder(if (command != null) listOf("bash", "-c", command) else listOf("bash", "-s"))
            .apply { environment().putAll(env) }
            .start()
        // Closing stdin is what lets bash -s see the end of input and finish. Kotlin's toByteArray
        // writes UTF-8.
        process.outputStream.use { stdin -> script?.let { stdin.write(it.toByteArray()) } }
        val (stdout, stderr) = output(process)
        // waitFor is called only after both streams have been read to the end, so the process
        // cannot stall on a full pipe while it is waited for.
        return ShellCommandResult(process.waitFor(), stdout, stderr)
    }

    /**
     * Runs the program with its arguments and returns its standard output and error, whatever
     * its exit value.
     */
    fun exec(vararg command: String): Pair<String, String> {
        val process = ProcessBuilder(*command).start()
        // Closing stdin right away keeps a program that reads its input from waiting forever.
        process.outputStream.close()
        return output(process).also { process.waitFor() }
    }

    // The error stream is read in another thread, so a full pipe cannot block the process
    private fun output(process: Process): Pair<String, String> {
        val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
        val stdout = process.inputStream.bufferedReader().readText()
        // get() blocks until the error reader has reached the end of its stream.
        return stdout to stderr.get()
    }
}
