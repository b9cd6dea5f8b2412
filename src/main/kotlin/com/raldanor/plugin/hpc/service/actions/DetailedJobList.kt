/*
 * Writes a cluster's jobs as GridML job-list XML through JAXB, one job element each. Every field
 * is nullable with a default, so JAXB can build empty instances, and nulls drop out of the output.
 * A row built from an application alone has no jobData, so only its id, application, cluster,
 * last-updated time and status appear. A submitted job also carries the scheduler's name, owner,
 * queue, times, host, directory, command, exit code, output paths and reason.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlValue

/**
 * Jobs of a cluster in GridML, with what the scheduler told of each submitted one.
 */
@XmlRootElement(name = "job-list", namespace = GRID_NAMESPACE)
class DetailedJobList(
    @field:XmlAttribute(name = "cluster") val clusterId: String = "",
    @field:XmlAttribute(name = "cluster-label") val clusterLabel: String = "",
    jobs: List<JobInfo> = listOf()
) {
    /**
     * Always written as hpc, whatever the jobs hold.
     */
    @field:XmlAttribute
    val type = "hpc"

    /**
     * Each JobInfo becomes one job element, in the order of the input list.
     */
    @field:XmlElement(name = "job", namespace = GRID_NAMESPACE)
    val jobs = jobs.map { Job(it) }

    /**
     * Lets callers marshal the list without naming Utils.
     */
    fun marshalToXml(): String = Utils.marshalToXml(this)

    /**
     * JAXB uses the no-argument form that the default null creates.
     */
    class Job(job: JobInfo? = null) {
        @field:XmlAttribute
        val id = job?.jobId

        @field:XmlAttribute
        val application = job?.applicationId

        @field:XmlAttribute
        val cluster = job?.clusterId

        // The epoch milliseconds taken when the JobInfo was built.
        @field:XmlAttribute(name = "last-updated")
        val lastUpdated = job?.lastUpdatedTime

        // Reorders JobStatus into Status, with efStatus as the ef attribute, label as the label
        // attribute and state as the element text.
        @field:XmlElement(namespace = GRID_NAMESPACE)
        val status = job?.status?.let { Status(it.efStatus, it.label, it.state) }

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val name = job?.jobData?.jobName

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val owner = job?.jobData?.owner

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val queue = job?.jobData?.queue

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val project = job?.jobData?.project

        // Epoch milliseconds as the scheduler reported them; startTime and endTime may be null
        // even for a submitted job.
        @field:XmlElement(name = "submission-time", namespace = GRID_NAMESPACE)
        val submissionTime = job?.jobData?.submitTime

        @field:XmlElement(name = "start-time", namespace = GRID_NAMESPACE)
        val startTime = job?.jobData?.startTime

        @field:XmlElement(name = "end-time", namespace = GRID_NAMESPACE)
        val endTime = job?.jobData?.endTime

        @field:XmlElement(name = "execution-host", namespace = GRID_NAMESPACE)
        val executionHost = job?.jobData?.execHost

        @field:XmlElement(name = "execution-directory", namespace = GRID_NAMESPACE)
        val executionDirectory = job?.jobData?.workDir

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val command = job?.jobData?.command

        // Kept as the scheduler's text and may be null.
        @field:XmlElement(name = "exit-code", namespace = GRID_NAMESPACE)
        val exitCode = job?.jobData?.exitCode

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val stdout = job?.jobData?.stdout

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val stderr = job?.jobData?.stderr

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val reason = job?.jobData?.reason
    }

    /**
     * The status as GridML writes it: the EF status as attribute, the scheduler's state as text.
     */
    class Status(
        @field:XmlAttribute val ef: String? = null,
        @field:XmlAttribute val label: String? = null,
        @field:XmlValue val state: String? = null
    )
}
