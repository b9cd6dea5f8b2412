/*
 * Turns a local user name into a remote one and round-trips implementations through JSON.
 * toJsonString writes the concrete mapper through RemoteUserMapperSerializer, and readFromString
 * parses the result back through RemoteUserMapperDeserializer.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.GsonBuilder

interface RemoteUserMapper {

    fun mapToRemoteUser(localUser: String): String

    fun description(): String

    fun toJsonString(): String {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(this::class.java, RemoteUserMapperSerializer())
        return builder.create().toJson(this)
    }

    companion object {

        fun readFromString(json: String): RemoteUserMapper {
            val builder = GsonBuilder()
            builder.registerTypeAdapter(RemoteUserMapper::class.java, RemoteUserMapperDeserializer())
            return builder.create().fromJson(json, RemoteUserMapper::class.java)
        }

    }

}
