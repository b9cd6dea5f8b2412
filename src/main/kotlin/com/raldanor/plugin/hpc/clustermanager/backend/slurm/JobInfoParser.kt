/*
 * Turns scontrol job listings into SubmittedJobData. parseMultiple keeps the lines that start with
 * JobId= and splits each into a field map; job then maps those fields to the portal's model.
 * Status groups the many Slurm states into six portal states, and a state it does not list becomes
 * UNKNOWN instead of failing.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.model.EfJobStatus
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.apache.avalon.framework.logger.Logger

/**
 * Reads the output of "scontrol show job --oneliner": one job a line, as Key=Value fields. Times
 * are read as UTC.
 */
class JobInfoParser(private val log: Logger) {

    /**
     * The portal's status of Slurm job states: label is the scheduler's name, efStatus an
     * EfJobStatus name.
     */
    enum class Status(val label: String, val efStatus: String, val slurmStates: List<String>) {
        /**
         * Each Slurm state appears in only one entry, so of finds at most one match.
         */
        PEND("PENDING", EfJobStatus.Pending.name, listOf("PENDING", "CONFIGURING", "REQUEUED", "REQUEUE_FED", "REQUEUE_HOLD", "RESIZING")),
        RUN("RUNNING", EfJobStatus.Running.name, listOf("RUNNING", "COMPLETING", "STAGE_OUT", "SIGNALING")),
        SUSP("SUSPENDED", EfJobStatus.Suspended.name, listOf("SUSPENDED", "STOPPED")),
        DONE("COMPLETED", EfJobStatus.Done.name, listOf("COMPLETED")),
        EXIT("FAILED", EfJobStatus.Exit.name, listOf("FAILED", "CANCELLED", "TIMEOUT", "NODE_FAIL", "PREEMPTED",
            "BOOT_FAIL", "DEADLINE", "OUT_OF_MEMORY", "REVOKED", "SPECIAL_EXIT")),
        /**
         * Lists no states, so of reaches it only through the fallback.
         */
        UNKNOWN("UNKNOWN", EfJobStatus.Unknown.name, emptyList());

        companion object {
            /**
             * The match is exact and case sensitive, e.g. "TIMEOUT" gives EXIT while "running"
             * gives UNKNOWN.
             */
            fun of(slurmState: String): Status = values().firstOrNull { slurmState in it.slurmStates } ?: UNKNOWN
        }
    }

    /**
     * The first job of the output, or null when there is none.
     */
    fun parse(result: String): SubmittedJobData? = parseMultiple(result).firstOrNull()

    /**
     * Lines that do not start with JobId=, blank lines included, are dropped, so empty output
     * gives an empty list.
     */
    fun parseMultiple(result: String): List<SubmittedJobData> =
        result.lines().filter { it.startsWith("JobId=") }.map { job(fields(it)) }

    private fun job(fields: Map<String, String>): SubmittedJobData {
        // A task of a job array is known by the array's id and its task id, e.g. "12_3"
        val arrayJobId = fields["ArrayJobId"]
        // A plain job must have JobId, or getValue throws NoSuchElementException. An array job
        // without ArrayTaskId gets the text null, e.g. "12_null".
        val jobId = if (arrayJobId != null) "${arrayJobId}_${fields["ArrayTaskId"]}" else fields.getValue("JobId")
        val slurmState = fields["JobState"] ?: "UNKNOWN"
        val status = Status.of(slurmState)
        if (status == Status.UNKNOWN) log.debug("Unknown Slurm state $slurmState for job $jobId")
        // A time that is absent or cannot be parsed gives null, except submitTime, which falls
        // back to 0. owner drops the part in parentheses, e.g. "u(1001)" gives "u". An Account of
        // "(null)" becomes empty.
        return SubmittedJobData(
            jobId = jobId,
            baseJobId = arrayJobId ?: fields["JobId"],
            jobName = fields["JobName"].orEmpty(),
            owner = fields["UserId"].orEmpty().substringBefore("("),
            queue = fields["Partition"].orEmpty(),
            project = fields["Account"].orEmpty().takeUnless { it == "(null)" }.orEmpty(),
            submitTime = time(fields["SubmitTime"]) ?: 0L,
            startTime = time(fields["StartTime"]),
            endTime = time(fields["EndTime"]),
            status = JobStatus(slurmState, status.efStatus, status.name),
            execHost = fields["BatchHost"] ?: fields["NodeList"].orEmpty(),
            workDir = fields["WorkDir"].orEmpty(),
            command = fields["Command"].orEmpty(),
            exitCode = fields["ExitCode"],
            stdout = fields["StdOut"].orEmpty(),
            stderr = fields["StdErr"].orEmpty(),
            reason = fields["Reason"].orEmpty()
        )
    }

    // A value runs up to the next " Key=", so values holding spaces are kept whole
    private fun fields(line: String): Map<String, String> =
        line.trim().split(Regex(" (?=[A-Za-z][A-Za-z0-9_:/]*=)"))
            .filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }

    // "Unknown", "None" and other values that are not times give null
    private fun time(value: String?): Long? =
        value?.let { runCatching { LocalDateTime.parse(it).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull() }
}
