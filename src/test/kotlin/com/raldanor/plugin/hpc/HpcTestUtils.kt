/*
 * Builds MockK stubs for tests: a relaxed logger and container, and a Storage whose listJobs
 * answers by filtering a fixed job list.
 */
package com.raldanor.plugin.hpc

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import io.mockk.every
import io.mockk.mockk
import org.apache.avalon.framework.logger.Logger

object HpcTestUtils {
    fun log() =
        mockk<Logger>(relaxed = true).apply {
            // Relaxed mocks swallow calls, so error(String, Throwable) prints the throwable's
            // stack trace to keep test failures visible.
            every { error(any<String>(), any<Throwable>()) } answers {
                (args[1] as Throwable).printStackTrace()
            }
        }

    fun mockContainer(): PluginContainer =
        mockk<PluginContainer>(relaxed = true).apply {
            val logger = HpcTestUtils.log()

            every { log() } returns logger
        }

    /**
     * Collapses each whitespace run, newlines included, to one space, so "a \n  b" becomes "a b".
     */
    fun String.removeDuplicateWhitespaces() = this.replace("\\s+".toRegex(), " ")

    fun mockJobList(storage: Storage, jobs: List<JobInfo>) {
        every { storage.listJobs(any<JobFilter>()) } answers {
            val aids = firstArg<JobFilter>()

            jobs.filter {
                // A null id set means no restriction, so a job passes only if it matches every
                // non-null set.
                if (aids.applicationIds == null || it.applicationId in aids.applicationIds!!) {
                    aids.clusterIds == null || it.clusterId in aids.clusterIds!!
                } else {
                    false
                }
            }
        }

        // The lambda overload passes its argument through JobFilter.filter and calls listJobs
        // again with the result.
        every { storage.listJobs(any<JobFilter.() -> Unit>()) } answers {
            storage.listJobs(JobFilter.filter(firstArg()))
        }
    }
}
