/*
 * Describes one directory as a tree node: construction checks that it exists, is a directory and
 * is readable, then loads optional ".effolder" properties through the injected FileSystem to set
 * the name, id, hidden flag, CSS class and sort order. Children are listed lazily on first access,
 * filtered by readability, hidden status, ".efignore" regex patterns and the .xml extension, then
 * sorted by FileComparator.
 */
package com.raldanor.xml.handlers.sdftree

import com.raldanor.util.FileSystem
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.Collator
import java.util.Comparator
import java.util.Properties
import java.util.Random

class SdfTreeDescriptor(private val directory: File,
                        private val fileSystem: FileSystem = FileSystem,
                        private val helper: Helper = Helper
) {
    object Helper {
        fun properties() = Properties()

        fun File.isIgnored(patterns: List<String>): Boolean
                = patterns.any {
                    // matches requires the whole file name to match, so "draft.*" hides
                    // "draft1.xml" while "draft" does not.
                    Regex(it).matches(name)
                }
    }

    /**
     * Declared before the property initializers, so it runs first and a bad directory fails before
     * .effolder is read.
     */
    init {
        if (!this.directory.exists())
            throw IOException("Unable to include (${this.directory.path}): it does not exists.")
        if (!this.directory.isDirectory)
            throw IOException("Unable to include (${this.directory.path}): it is not a directory.")
        if (!this.directory.canRead())
            throw IOException("Unable to include (${this.directory.path}): it is not a readable.")
    }

    /**
     * The URL path is percent-decoded with the platform charset, so "/site/my%20pages" becomes
     * "/site/my pages".
     */
    @Throws(UnsupportedEncodingException::class)
    constructor(url: URL) :
            this(File(URLDecoder.decode(url.path, Charset.defaultCharset().name())))

    private val properties: Properties = helper.properties().also { props ->
            val file = fileSystem.child(directory, ".effolder")
            if (fileSystem.isReadableFile(file)) {
                fileSystem.inputStream(file).use { props.load(it) }
            }
    }

    val name: String = properties.getProperty("name", directory.name)
    val id: String = properties.getProperty("id", defaultFolderId())
    /**
     * Kept as raw property text; nothing here parses it into a Boolean.
     */
    val hidden: String = properties.getProperty("hidden", "false")
    val cssClass: String? = properties.getProperty("class")
    /**
     * listFiles returns null on an I/O error, which becomes an empty list.
     */
    val children: List<File> by lazy {
        directory
                .listFiles(fileFilter(ignores()))
                ?.sortedWith(comparator())
                ?.toList()
            ?: emptyList()
    }

    /**
     * Only the text "true", in any case, enables directory-first ordering; a missing property
     * defaults to it.
     */
    private fun comparator() = comparator(
        properties.getProperty("directoryFirst", "true").toBoolean()
    )

    private fun comparator(directoryFirst: Boolean): Comparator<File> {
        return FileComparator(directoryFirst)
    }

    private class FileComparator(private val directoryFirst: Boolean) : Comparator<File> {
        companion object {
            private val COLLATOR = Collator.getInstance()
        }

        override fun compare(o1: File, o2: File): Int {
            // Always put directories first if requested:
            if (directoryFirst) {
                // Decides only when one entry is a directory and the other is not, e.g. directory
                // "zeta" sorts before file "alpha.xml"; equal kinds fall through to the locale
                // Collator comparison of names.
                if (o1.isDirectory != o2.isDirectory) {
                    return if (o1.isDirectory)
                        -1
                    else
                        1
                }
            }

            // Otherwise, use the name:
            return COLLATOR.compare(o1.name, o2.name)
        }
    }

    /**
     * URL-encodes the name, e.g. "My Docs" to "My+Docs", then appends a random non-negative number
     * below 2^64.
     */
    private fun defaultFolderId(): String =
            "efautofolder_" + xmlSafe(directory.name) + BigInteger(64, Random())

    private fun xmlSafe(unsafe: String): String =
            URLEncoder.encode(unsafe, Charset.defaultCharset().name())

    /**
     * The lines read from .efignore become the regex patterns passed to isIgnored.
     */
    private fun ignores() = with(fileSystem) {
        child(directory, ".efignore").readNotEmptyLines()
    }

    private fun fileFilter(ignores: List<String>) = FileFilter { file ->
        when {
            // Checks run in order: unreadable or hidden entries first, then ignore patterns, then
            // non-XML files; directories pass regardless of extension.
            !file.canRead() || file.isHidden -> false
            with(helper) { file.isIgnored(ignores) } -> false
            !file.isDirectory && !file.name.endsWith(".xml") -> false
            else -> true
        }
    }
}
