/*
 * One named resource value of a host, with optional extra values keyed by name.
 */
package com.raldanor.plugin.hpc.common.model

data class HostResource(val name: String, val value: String, val otherValues: Map<String, String> = emptyMap())
