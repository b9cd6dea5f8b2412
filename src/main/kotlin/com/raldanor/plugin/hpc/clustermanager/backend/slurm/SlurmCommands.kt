/*
 * Builds Slurm command lines as text to be run on a head node; nothing here runs them. Command
 * paths and job, host and option values go through quote, so the shell sees each as one word. The
 * scontrol and squeue forms print the Key=Value lines that JobInfoParser and QueuesInfoParser
 * read.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

/**
 * The Slurm command lines run on a head node; slurmBinPath is the folder of the Slurm commands.
 * Job and host details are printed one a line, as Key=Value fields.
 */
object SlurmCommands {

    fun jobInfo(slurmBinPath: String): String = "${bin(slurmBinPath, "scontrol")} show job --oneliner"

    fun jobInfo(jobId: String, slurmBinPath: String): String = "${bin(slurmBinPath, "scontrol")} show job ${quote(jobId)} --oneliner"

    fun hostInfo(hostName: String, slurmBinPath: String): String = "${bin(slurmBinPath, "scontrol")} show node ${quote(hostName)} --oneliner"

    fun hostsStates(slurmBinPath: String): String = "${bin(slurmBinPath, "scontrol")} show nodes --oneliner"

    fun queuesState(slurmBinPath: String): String = "${bin(slurmBinPath, "scontrol")} show partition --oneliner"

    /**
     * Prints each job as JobPartition=<partitions> JobState=<state> so QueuesInfoParser can read
     * it like scontrol fields. The partitions of one job are separated by commas.
     */
    fun jobsStates(slurmBinPath: String): String =
        "${bin(slurmBinPath, "squeue")} --all --noheader --format='JobPartition=%P JobState=%T'"

    fun jobHistory(jobId: String, slurmBinPath: String): String = "${bin(slurmBinPath, "sacct")} -j ${quote(jobId)}"

    /**
     * hold and release take one comma-separated list, e.g. ids 1 and 2 give '1,2', while scancel
     * gets each id as its own quoted word.
     */
    fun jobHold(jobIds: List<String>, slurmBinPath: String): String = "${bin(slurmBinPath, "scontrol")} hold ${quote(jobIds.joinToString(","))}"

    fun jobRelease(jobIds: List<String>, slurmBinPath: String): String = "${bin(slurmBinPath, "scontrol")} release ${quote(jobIds.joinToString(","))}"

    fun jobKill(jobIds: List<String>, slurmBinPath: String): String = "${bin(slurmBinPath, "scancel")} ${jobIds.joinToString(" ") { quote(it) }}"

    /**
     * Prints the standard output file of the job.
     */
    fun jobOutput(jobId: String, slurmBinPath: String): String =
        "cat \"\$(${jobInfo(jobId, slurmBinPath)} | grep -o 'StdOut=[^ ]*' | cut -d= -f2-)\""

    /**
     * Submits the job script (environmentScriptPath) from spoolerPath. queue is the Slurm
     * partition and partition the host list asked for; blank options are left out, submitOpts is
     * passed as written.
     */
    fun submitJob(
        jobName: String,
        environmentScriptPath: String,
        slurmBinPath: String,
        spoolerPath: String,
        queue: String,
        project: String,
        partition: String,
        submitOpts: String,
        stdout: String,
        stderr: String
    ): String =
        listOf(
            bin(slurmBinPath, "sbatch"),
            "--job-name=${quote(jobName)}",
            "--chdir=${quote(spoolerPath)}",
            option("--partition", queue),
            option("--account", project),
            option("--nodelist", partition),
            option("--output", stdout),
            option("--error", stderr),
            submitOpts,
            quote(environmentScriptPath)
        ).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * A blank value drops the whole option, so Slurm uses its own default for it.
     */
    private fun option(name: String, value: String): String = if (value.isBlank()) "" else "$name=${quote(value)}"

    /**
     * The whole command path is quoted, so a bin folder with spaces still works.
     */
    private fun bin(slurmBinPath: String, command: String): String = quote("$slurmBinPath/$command")

    /**
     * e.g. it's becomes 'it'\''s': the quote closes, an escaped quote follows, and a new quote
     * opens.
     */
    private fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
