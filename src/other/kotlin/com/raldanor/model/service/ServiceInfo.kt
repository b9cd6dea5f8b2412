/*
 * Describes a service through read-only identity, time to live, spooler, actions, options,
 * metadata and ACL rules.
 */
package com.raldanor.model.service

interface ServiceInfo {
    val authority: String
    val agentId: String
    val serviceId: String
    val ttl: Long
    /**
     * For example agentId a1 and serviceId s1 give "//a1/s1".
     */
    fun uri(): String = "//$agentId/$serviceId"
    val spooler: SpoolerInfo
    val name: String?
    val actions: Map<String, ActionInfo>
    val options: Map<String, OptionInfo>
    val metadata: Map<String, MetadataInfo>
    val aclInfo: List<ApplyACLInfo>
    fun canLive(): Boolean
}
