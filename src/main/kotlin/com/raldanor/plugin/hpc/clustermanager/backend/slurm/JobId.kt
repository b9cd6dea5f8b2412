/*
 * Extracts a Slurm job id from submission output.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import org.apache.avalon.framework.logger.Logger

/**
 * The id of the job that sbatch reports as "Submitted batch job <id>"; throws when out holds no
 * such line.
 */
fun jobId(log: Logger, out: String): String =
    Regex("Submitted batch job (\\S+)").find(out)?.groupValues?.get(1)
        ?: throw IllegalArgumentException("No job id found in submission output: $out").also {
            // The output is also logged, so it is kept even when a caller catches the exception.
            log.error("No job id found in submission output: $out")
        }
