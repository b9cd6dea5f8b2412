/*
 * Gson deserializer for values that a database row holds as JSON text. It turns the stored string
 * back into JSON and reads it with a fresh Gson.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * Reads a value that a column holds as JSON text (a JSON string in the row) as the asked type.
 */
internal class StringDeserializer<T> : JsonDeserializer<T> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): T {
        // Example: a primitive whose string is ["a","b"] is parsed into a JSON array first. A
        // value that is already an object or array is used as it is.
        val value = if (json.isJsonPrimitive) JsonParser.parseString(json.asString) else json
        // A plain Gson, so the value does not come back to this deserializer.
        return Gson().fromJson(value, typeOfT)
    }
}
