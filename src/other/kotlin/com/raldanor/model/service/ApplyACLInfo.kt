/*
 * Holds one ACL rule: a select pattern with a selector type and priority, read from XML attributes
 * that fall back to "simple" and "deny" when not an allowed value.
 */
package com.raldanor.model.service

import org.w3c.dom.Element

data class ApplyACLInfo(
    val pattern: String,
    val selectorType: String = "simple",
    val priority: String = "deny"
) {
    /**
     * builds a ApplyACLInfo from a XML element
     */
    constructor(element: Element) : this(
        pattern = element.getAttribute("select"),
        selectorType = element.getAttribute("selectorType").let {
            // An absent attribute reads as an empty string, which is not in the set, so it also
            // gets the default.
            if (it in setOf("simple", "xpath"))
                it
            else
                "simple"
        },
        priority = element.getAttribute("priority").let {
            if (it in setOf("allow", "deny"))
                it
            else
                "deny"
        }
    )
}
