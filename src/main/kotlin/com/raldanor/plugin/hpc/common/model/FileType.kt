/*
 * File-system entry kinds whose toString returns a lowercase label.
 */
package com.raldanor.plugin.hpc.common.model

enum class FileType(private val stringValue: String) {
    FILE("file"),
    FOLDER("folder");

    override fun toString(): String =
        stringValue
}
