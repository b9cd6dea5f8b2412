/*
 * Builds the JAXB tree that marshals a cluster's queues, one queue element for each QueueData.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.QueueData
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

/**
 * The queues of a cluster in GridML.
 */
@XmlRootElement(name = "queue-list", namespace = GRID_NAMESPACE)
class QueueList(
    @field:XmlAttribute(name = "cluster") val clusterId: String = "",
    queues: List<QueueData> = listOf()
) {
    /**
     * Queue elements sit directly under the root, and an empty list gives a bare queue-list
     * element.
     */
    @field:XmlElement(name = "queue", namespace = GRID_NAMESPACE)
    val queues = queues.map { Queue(it) }

    /**
     * With no queue every attribute is null and none is written. The default gives JAXB its
     * no-argument constructor.
     */
    class Queue(queue: QueueData? = null) {
        @field:XmlAttribute
        val name = queue?.name

        @field:XmlAttribute
        val status = queue?.status

        @field:XmlAttribute
        val slots = queue?.slots

        /**
         * The job counts use hyphenated attribute names, unlike their field names.
         */
        @field:XmlAttribute(name = "pending-jobs")
        val pendingJobs = queue?.pendingJobs

        @field:XmlAttribute(name = "running-jobs")
        val runningJobs = queue?.runningJobs

        @field:XmlAttribute(name = "suspended-jobs")
        val suspendedJobs = queue?.suspendedJobs
    }
}
