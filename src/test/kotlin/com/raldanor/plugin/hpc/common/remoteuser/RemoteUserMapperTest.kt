/*
 * Checks that remote user mappers survive a round trip through their JSON form and still map local
 * users the same way.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RemoteUserMapperTest {

    @Test
    fun mapperWrittenToJsonAndReadBack() {
        val mapper = SingleUserAsRemoteUserMapper("hpcuser")

        val read = RemoteUserMapper.readFromString(mapper.toJsonString())

        assertEquals(mapper, read)
        assertEquals("hpcuser", read.mapToRemoteUser("alice"))
    }

    @Test
    fun localUserMapperReadBackFromStoredString() {
        // storage hands the pair over as a JSON string value
        val json = JsonPrimitive(LocalUserAsRemoteUserMapper().toJsonString())

        // The deserializer reads the mapper out of a JSON string primitive; its type and context
        // are passed as null.
        val read = RemoteUserMapperDeserializer().deserialize(json, null, null)

        assertEquals("alice", read.mapToRemoteUser("alice"))
        assertEquals("Multi User 1:1", read.description())
    }
}
