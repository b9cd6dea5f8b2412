/*
 * Keeps the last seen modification time; wasModified compares it with the subclass's current
 * value, records any change, and answers true when that value is null.
 */
package com.raldanor.source

abstract class AbstractSource : Source {

    protected var lastModified: Long = 0

    override fun wasModified() = getCurrentModified()?.let { currentModified ->
        (currentModified != lastModified).also {
            if (it) lastModified = currentModified
        }
    } ?: true

    protected abstract fun getCurrentModified(): Long?

    protected abstract fun resourceName(): String?
}
