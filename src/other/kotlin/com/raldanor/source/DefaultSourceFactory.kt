/*
 * Turns a system ID into a Source, or into null when the ID is blank. A parseable URL picks its
 * Source by protocol: "file" and "sdftree" build a File from the decoded path, and any other
 * protocol keeps the whole ID as a resource. An ID that is not a URL becomes a FileSource when
 * that file exists, and a resource otherwise.
 */
package com.raldanor.source

import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.Charset

class DefaultSourceFactory(private val fileTimestamp: FileTimestamp) : SourceFactory {

    fun String.newUrl(): URL = URL(this)

    fun String.decode(enc: String = Charset.defaultCharset().name()): String = URLDecoder.decode(this, enc)

    fun String.newFile(): File = File(this)

    fun String.newResourceSource(): ResourceSource = ResourceSource(this)

    fun File.sdfTreeSource(): SdfTreeSource = SdfTreeSource(this)

    @Throws(SourceFactory.SourceCreateException::class)
    fun File.fileSource(): FileSource = FileSource(this, fileTimestamp)

    @Throws(SourceFactory.SourceCreateException::class)
    override fun create(systemID: String): Source? {
        if (systemID.isBlank()) return null
        try {
            val url = systemID.newUrl()
            return url.let {
                // The URL path is decoded as UTF-8, so "%20" becomes a space before the File is
                // built, and a '+' stays a plus.
                val path = it.path.replace("+", "%2B").decode("UTF-8")
                when (it.protocol) {
                    "file" -> path.newFile().fileSource()
                    "sdftree" -> path.newFile().sdfTreeSource()
                    else -> systemID.newResourceSource()
                }
            }
        } catch (e: MalformedURLException) {
            // For example "data/app.xml" has no protocol, so the URL constructor throws and the
            // name is tried as a relative file path first.
            return systemID.newFile().let { if (it.exists()) it.fileSource() else systemID.newResourceSource() }
        }
    }
}
