package com.raldanor.util

/**
 * allows to run an action when the boolean is true
 *
 * @param block the action to be performed
 * @return this boolean
 */
inline fun Boolean.ifTrueAlso(block: () -> Unit): Boolean = this.also { if (this) block() }
inline fun Boolean.ifFalseAlso(block: () -> Unit): Boolean = this.also { if (this.not()) block() }

/**
 * The check ignores case and surrounding whitespace; null and any other value, such as "1", give
 * false.
 */
fun String?.isTrue(): Boolean = this?.trim()?.lowercase() in listOf("true", "yes", "on")

inline fun String?.ifNullOrBlank(block: () -> String): String = if (this.isNullOrBlank()) block() else this
