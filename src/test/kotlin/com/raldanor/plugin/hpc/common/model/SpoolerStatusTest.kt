/*
 * Checks how SpoolerStatus.from folds the states of a spooler's applications, and the optional
 * statuses of their jobs, into one spooler status; it logs to a NullLogger.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.model.ApplicationState.COMPLETED
import com.raldanor.plugin.hpc.common.model.ApplicationState.ERROR
import com.raldanor.plugin.hpc.common.model.ApplicationState.PENDING
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTED
import com.raldanor.plugin.hpc.common.model.EfJobStatus.Done
import com.raldanor.plugin.hpc.common.model.EfJobStatus.Exit
import com.raldanor.plugin.hpc.common.model.EfJobStatus.Pending
import com.raldanor.plugin.hpc.common.model.EfJobStatus.Running
import org.apache.avalon.framework.logger.NullLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SpoolerStatusTest {

    /**
     * jobs defaults to null, meaning no job statuses at all, as the last checks use.
     */
    private fun from(states: List<ApplicationState>, jobs: List<EfJobStatus>? = null) =
        SpoolerStatus.from(NullLogger(), states, jobs)

    @Test
    fun spoolerStatusFromApplicationsAndJobs() {
        // A Running job while an application is still PENDING keeps the spooler Processing.
        assertEquals(SpoolerStatus.Processing, from(listOf(SUBMITTED, PENDING), listOf(Done, Running)))
        // Completed here has every application COMPLETED and every job Done.
        assertEquals(SpoolerStatus.Completed, from(listOf(COMPLETED), listOf(Done, Done)))
    }

    @Test
    fun failuresAndWaiting() {
        // jobs fold in order: a failed job before a pending one still counts
        assertEquals(SpoolerStatus.Processing_with_failed, from(listOf(SUBMITTED), listOf(Exit, Pending)))
        // With no job left running or pending, one Exit makes the spooler Failed rather than
        // Processing_with_failed.
        assertEquals(SpoolerStatus.Failed, from(listOf(SUBMITTED), listOf(Done, Exit)))
        // an application in ERROR decides without looking at jobs
        assertEquals(SpoolerStatus.Failed, from(listOf(ERROR, COMPLETED), listOf(Running)))
        // While another application is still PENDING, ERROR only gives Processing_with_failed.
        assertEquals(SpoolerStatus.Processing_with_failed, from(listOf(ERROR, PENDING)))
        // nothing submitted yet, or submitted without job statuses
        assertEquals(SpoolerStatus.Waiting, from(listOf(PENDING)))
        // A COMPLETED application with an empty job list stays Processing, not Completed.
        assertEquals(SpoolerStatus.Processing, from(listOf(COMPLETED), emptyList()))
    }
}
