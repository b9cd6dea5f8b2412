/*
 * Reads a source from a URL and takes its modification times from a URLConnection's lastModified,
 * opening and closing a stream each time so that the connection is really made.
 */
package com.raldanor.source

import java.io.IOException
import java.io.InputStream
import java.net.URL

class ResourceSource(private val itsResource: URL) : AbstractSource() {

    @Throws(SourceFactory.SourceCreateException::class)
    constructor(resource: String) : this(SourceUtils.toURL(resource))

    override fun toString() = "ResourceSource[$itsResource]"

    /**
     * Get the input stream
     */
    @Throws(IOException::class)
    override fun inputStream(): InputStream = itsResource.openStream()!!

    /**
     * Current modification time of the resource
     */
    override fun getCurrentModified() = try {
        itsResource.openConnection().let { connection ->
            connection.lastModified.also {
                try {
                    connection.getInputStream().close()
                } catch (closeEx: IOException) {
                }
            }
        }
    } catch (ex: IOException){
        // When the connection fails, the stored time is returned, so wasModified reports no change
        // instead of throwing.
        lastModified
    }

    override fun resourceName() = itsResource.toExternalForm()

    init {
        // The resource must open once at construction. A failure becomes a SourceCreateException,
        // and the time read here seeds lastModified.
        itsResource
                .apply {
                    val connection = try {
                        openConnection().also { it.inputStream.close() }
                    } catch (ioe: IOException) {
                        throw SourceFactory.SourceCreateException("Unable to open I/O " +
                                "connection to URL ($itsResource)", ioe)
                    }
                    lastModified = connection.lastModified
                }
    }

}
