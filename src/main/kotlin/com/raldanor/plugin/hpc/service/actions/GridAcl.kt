/*
 * Turns an ACL into the two XML attributes that host and rule lists put on their acl element. A
 * missing ACL leaves both attributes null.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import javax.xml.bind.annotation.XmlAttribute

/**
 * Namespace of the GridML the HPC lists are written in.
 */
internal const val GRID_NAMESPACE = "http://www.raldanor.com/2000/GRID"

/**
 * The ACL of a cluster in a list, with the attributes of an ef:apply-acl: priority ("allow" or
 * "deny") and select (the ACL ids, comma-separated).
 */
class GridAcl(acl: AclData? = null) {
    @field:XmlAttribute
    val priority = acl?.priority?.name?.lowercase()

    /**
     * Example: select ids a and b become "a, b".
     */
    @field:XmlAttribute
    val select = acl?.select?.joinToString(", ")
}
