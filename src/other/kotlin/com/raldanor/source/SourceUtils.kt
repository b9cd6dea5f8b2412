package com.raldanor.source

import com.raldanor.source.SourceFactory.SourceCreateException
import java.net.MalformedURLException
import java.net.URL

object SourceUtils {

    private fun classLoader(): ClassLoader {
        // The context loader can be null, so this falls back to the loader of this class.
        return Thread.currentThread().contextClassLoader ?: this::class.java.classLoader
    }

    // Looks the resource up on the classpath first, then falls back to parsing it as a URL
    @Throws(SourceCreateException::class)
    fun toURL(resource: String): URL {
        // A classpath match wins even when the string is also a valid URL.
        return classLoader().getResource(resource) ?:
                try {
                    newUrl(resource)
                } catch (ex: MalformedURLException) {
                    // Wrapped so callers only need to handle SourceCreateException.
                    throw SourceCreateException(
                            "The resource ($resource) is not valid", ex)
                }

    }

    @Throws(MalformedURLException::class)
    private fun newUrl(resource: String): URL = URL(resource)

}
