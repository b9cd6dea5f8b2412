/*
 * The URI, name and path of an application's spooler.
 */
package com.raldanor.plugin.hpc.common.model

data class SpoolerData(val uri: String, val name: String, val path: String)
