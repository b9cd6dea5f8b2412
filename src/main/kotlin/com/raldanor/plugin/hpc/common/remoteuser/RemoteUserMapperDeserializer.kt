/*
 * Rebuilds a RemoteUserMapper from JSON, whether it arrives as an object or as a string holding
 * that object. It parses into RemoteUserMapperBuilder and then calls build, so the stored fields
 * must match the builder.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * Reads the type and config pair that RemoteUserMapperSerializer writes and rebuilds the mapper
 * through RemoteUserMapperBuilder.
 */
class RemoteUserMapperDeserializer : JsonDeserializer<RemoteUserMapper> {

    override fun deserialize(json: JsonElement,
                             typeOfT: Type?,
                             context: JsonDeserializationContext?): RemoteUserMapper {
        // A stored column holds the pair as a JSON string rather than as an object.
        val pair = if (json.isJsonPrimitive) JsonParser.parseString(json.asString) else json
        // A plain Gson without adapters reads the builder, and the context argument is not used.
        return Gson().fromJson(pair, RemoteUserMapperBuilder::class.java).build()
    }
}
