/*
 * Reads a source from a local file, rejects a missing or unreadable file at construction, and
 * takes its modification times from the given FileTimestamp.
 */
package com.raldanor.source

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class FileSource(private val file: File, private val fileTimestamp: FileTimestamp) : AbstractSource() {

    init {
        with(file) {
            if (!exists())
                throw SourceFactory.SourceCreateException("The file[$absolutePath] does not exist.")
            if (!canRead())
                throw SourceFactory.SourceCreateException("The file[$absolutePath] is not readable.")
            // Seeding lastModified here makes the first wasModified call report false while the
            // timestamp stays the same.
            fileTimestamp.getTimestamp(this)?.also { lastModified = it }
        }
    }

    override fun toString() = "FileSource[$file]"

    @Throws(IOException::class)
    override fun inputStream(): InputStream = FileInputStream(file)

    override fun getCurrentModified(): Long? = fileTimestamp.getTimestamp(file)

    override fun resourceName(): String = file.name
}
