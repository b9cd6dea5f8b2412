/*
 * Marshals the jobs of a spooler directory's applications as a detailed job list.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

/**
 * The jobs of the applications of a spooler; those not submitted yet show as app:// jobs.
 */
class SpoolerJobsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String =
        DetailedJobList("-", "-", env.clusterManager().spoolerJobs(env.spoolerDirUri())).marshalToXml()
}
