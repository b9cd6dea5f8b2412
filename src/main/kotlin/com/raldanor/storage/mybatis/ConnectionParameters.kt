/*
 * Bundles the JDBC URL, credentials and an optional driver class name.
 */
package com.raldanor.storage.mybatis

data class ConnectionParameters(
    val dbUrl: String,
    val username: String,
    val password: String,
    val driver: String? = null
)
