package com.raldanor.util

interface StringExpander {
    /**
     * Replaces all sub strings matching the ${xxx} pattern with a value based
     * on the key xxx.
     *
     * @param key
     *        the given key
     * @return the expanded key, or null if the key is null
     */
    fun expand(key: String?): String? = key?.run(::expandNotNull)
    /**
     * expand calls this only with non-null input, so implementations need not handle null.
     */
    fun expandNotNull(key: String): String
}
