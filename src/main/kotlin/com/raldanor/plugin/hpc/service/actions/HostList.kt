/*
 * Builds the JAXB tree that HostList.marshalToXml turns into XML for a cluster's hosts. Each
 * HostData becomes a Host, each host status becomes a Status and each HostResource becomes a
 * Resource. A resource's extra values become OtherValue elements. Every value is copied once, at
 * construction, from model objects that may be null. JAXB leaves a null value out of the XML.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlValue

/**
 * The hosts of a cluster in GridML, with the cluster's ACL.
 */
@XmlRootElement(name = "host-list", namespace = GRID_NAMESPACE)
class HostList(
    @field:XmlAttribute(name = "cluster") val clusterId: String = "",
    acl: AclData? = null,
    hosts: List<HostData> = listOf()
) {
    /**
     * This element is always written. Without an ACL it is an empty acl element whose attributes
     * are null.
     */
    @field:XmlElement(namespace = GRID_NAMESPACE)
    val acl = GridAcl(acl)

    /**
     * Each host becomes its own host element directly under the root, with no wrapper element. An
     * empty host list gives only the acl element.
     */
    @field:XmlElement(name = "host", namespace = GRID_NAMESPACE)
    val hosts = hosts.map { Host(it) }

    fun marshalToXml(): String = Utils.marshalToXml(this)

    /**
     * The all-default parameters give a no-argument constructor, which JAXB needs for every bound
     * class.
     */
    class Host(host: HostData? = null) {
        @field:XmlAttribute
        val name = host?.name

        @field:XmlAttribute
        val ncpus = host?.coreCount

        @field:XmlAttribute(name = "ncpus-max")
        val ncpusMax = host?.coreCountMax

        // There is no used-cores attribute when the host has no usage.
        @field:XmlAttribute(name = "used-cores")
        val usedCores = host?.usage?.usedCores

        // The status element appears only when the host reports a status. The ef, load and slots
        // attributes carry its status, load status and slots status.
        @field:XmlElement(namespace = GRID_NAMESPACE)
        val status = host?.status?.let { Status(it.status, it.loadStatus, it.slotsStatus, it.nativeStatus) }

        @field:XmlElement(name = "resource", namespace = GRID_NAMESPACE)
        val resources = host?.resources?.map { Resource(it) }
    }

    /**
     * The host status: the text is the scheduler's own status.
     */
    class Status(
        @field:XmlAttribute val ef: String? = null,
        @field:XmlAttribute val load: String? = null,
        @field:XmlAttribute val slots: String? = null,
        @field:XmlValue val nativeStatus: String? = null
    )

    /**
     * A resource of the host, its other values (e.g. max) as attributes of their own.
     */
    class Resource(resource: HostResource? = null) {
        @field:XmlAttribute
        val name = resource?.name

        @field:XmlAttribute
        val value = resource?.value

        /**
         * Each entry of the resource's map becomes one value element: the key goes in name and the
         * value in the text. For example, max=64 gives a value named max with text 64.
         */
        @field:XmlElement(name = "value", namespace = GRID_NAMESPACE)
        val otherValues = resource?.otherValues?.map { OtherValue(it.key, it.value) }
    }

    class OtherValue(@field:XmlAttribute val name: String? = null, @field:XmlValue val value: String? = null)
}
