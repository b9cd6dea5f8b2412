/*
 * Wraps a readable directory as a source whose change tracking follows the newest modification
 * time among its readable entries and itself. Construction rejects paths that are missing,
 * unreadable or not directories, then seeds the base class with the current newest timestamp. Only
 * the directory name is exposed; stream access is refused.
 */
package com.raldanor.source

import com.raldanor.source.SourceFactory.SourceCreateException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Date

/**
 * A [Source] referencing an entire RaldaNor SDF tree.
 */
class SdfTreeSource(private val file: File) : AbstractSource() {

    init {
        if (!file.exists()) {
            throw SourceCreateException("The path (${file.absolutePath}) does not exist.")
        }
        if (!file.canRead()) {
            throw SourceCreateException("The path (${file.absolutePath}) is not readable.")
        }
        if (!file.isDirectory) {
            throw SourceCreateException("The path (${file.absolutePath}) is not a directory.")
        }
        // Seeding here sets the tree's state at construction as the baseline for later change
        // checks.
        super.setLastModified(getCurrentModified())
    }

    /**
     * Losing read access counts as a change even when timestamps match.
     */
    override fun wasModified(): Boolean = super.wasModified() || !file.canRead()

    override fun toString(): String {
        return "SdfTreeSource[$file]"
    }

    @Throws(IOException::class)
    override fun inputStream(): InputStream {
        // A whole directory tree has no single byte stream, so reading it as one is refused.
        throw UnsupportedOperationException()
    }

    override fun resourceName(): String {
        return file.name
    }

    // Newest modification time among the readable children and the directory itself
    override fun getCurrentModified(): Long {
        // Example: children stamped 100 and 300 with the directory at 200 give 300; unreadable
        // children are skipped.
        return if (file.exists() && file.canRead()) {
            (file.listFiles()!!.filter { it.canRead() } +
                    file)
                    .maxOf { it.lastModified() }
        } else {
            // A vanished or unreadable directory yields the wall-clock time in milliseconds
            // instead.
            currentTimestamp()
        }
    }

    private fun currentTimestamp() = Date().time
}
