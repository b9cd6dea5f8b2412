/*
 * The spooler part of a submission, with extra metadata keyed by name.
 */
package com.raldanor.plugin.hpc.common.model

data class SpoolerInputData(val uri: String, val name: String, val path: String, val metadata: Map<String, String>)
