/*
 * Writes a mapper as a RemoteUserMapperBuilder holding its class name and its fields as a JSON
 * string. For example, SingleUserAsRemoteUserMapper("svc") gives a config of {"user":"svc"}.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class RemoteUserMapperSerializer : JsonSerializer<RemoteUserMapper> {

    override fun serialize(mapper: RemoteUserMapper?,
                           typeOfSrc: Type?, context:
                           JsonSerializationContext?): JsonElement {
        val src = mapper!!
        // A plain Gson without the registered adapter, so the mapper's own fields are written
        // without re-entering this serializer.
        val gson = Gson()
        val builder = RemoteUserMapperBuilder(src::class.java.name,
                gson.toJson(src))
        return gson.toJsonTree(builder)
    }
}
