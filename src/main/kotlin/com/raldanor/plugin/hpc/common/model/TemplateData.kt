/*
 * A template as stored: its id, name and string options.
 */
package com.raldanor.plugin.hpc.common.model

data class TemplateData(val id: String, val name: String, val options: Map<String, String>)
