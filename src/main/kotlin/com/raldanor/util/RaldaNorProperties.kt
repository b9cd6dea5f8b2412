/*
 * Declares typed property lookup: required, optional, or with a default used when the optional
 * lookup gives null; each key's string is the enum name unless given explicitly.
 */
package com.raldanor.util

interface RaldaNorProperties {
    fun <Value> requiredProperty(key: EfProperty<Value>): Value
    fun <Value> optionalProperty(key: EfProperty<Value>): Value?
    fun <Value> property(key: EfProperty<Value>, defaultValue: Value): Value = optionalProperty(key) ?: defaultValue

    interface EfProperty<out Value> {
        val key: Value
    }

    enum class Strings(key: String? = null): EfProperty<String> {
        EF_ROOT,
        EF_SPOOLER_DIR,
        EF_TMP_DIR("ef.tmp.dir");

        /**
         * EF_TMP_DIR gives "ef.tmp.dir"; EF_ROOT and EF_SPOOLER_DIR give their own names.
         */
        override val key: String = key ?: name
    }
}
