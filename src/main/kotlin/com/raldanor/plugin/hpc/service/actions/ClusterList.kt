/*
 * Maps ClusterData records into GridML cluster-list XML through JAXB. Each record becomes one
 * cluster element with scalar attributes, a nested acl element and repeated queue elements. The
 * default arguments and nullable fields give JAXB the no-argument construction it needs.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

/**
 * Clusters in GridML, each with its state, queues and ACL.
 */
@XmlRootElement(name = "cluster-list", namespace = GRID_NAMESPACE)
class ClusterList(clusters: List<ClusterData> = listOf()) {

    /**
     * Each ClusterData becomes one cluster element.
     */
    @field:XmlElement(name = "cluster", namespace = GRID_NAMESPACE)
    val clusters = clusters.map { Cluster(it) }

    /**
     * The nullable parameter exists only for JAXB's empty instance, whose fields are all null and
     * so are omitted.
     */
    class Cluster(cluster: ClusterData? = null) {
        @field:XmlAttribute
        val id = cluster?.id

        @field:XmlAttribute
        val label = cluster?.label

        /**
         * The state is written as the enum constant name.
         */
        @field:XmlAttribute
        val state = cluster?.state?.name

        @field:XmlAttribute
        val backend = cluster?.backendName

        @field:XmlAttribute
        val scheduler = cluster?.scheduler

        @field:XmlElement(namespace = GRID_NAMESPACE)
        val acl = GridAcl(cluster?.acl)

        /**
         * A List field under XmlElement is written as one queue element per name, with no wrapper
         * element.
         */
        @field:XmlElement(name = "queue", namespace = GRID_NAMESPACE)
        val queues = cluster?.queues
    }
}
