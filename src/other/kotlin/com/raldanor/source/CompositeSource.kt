package com.raldanor.source

import java.io.IOException
import java.io.InputStream

/**
 * Compound Source. It is modified when any of its sources is modified and
 * reads its content from the first source added.
 */
class CompositeSource(source: Source? = null) : Source {

    private val sources = mutableSetOf<Source>()

    private var rootSource: Source? = null

    init {
        add(source)
    }

    /**
     * any() stops at the first modified source, so sources after it are not polled on this call.
     */
    override fun wasModified(): Boolean = sources.any { it.wasModified() }

    @Throws(IOException::class)
    override fun inputStream() = rootSource?.inputStream() ?: NullInputStream

    fun add(source: Source?) {
        source?.also { sources.add(source) }
        // The first non-null source becomes the root that supplies content; later adds only widen
        // the modification check.
        if (rootSource == null) rootSource = source
    }

    override fun toString() = "CompositeSource($sources)"
}
