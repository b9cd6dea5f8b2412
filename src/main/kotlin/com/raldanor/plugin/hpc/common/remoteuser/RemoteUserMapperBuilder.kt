/*
 * Recreates a mapper from a class name and its JSON field text; a null config is parsed as "{}".
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.Gson

data class RemoteUserMapperBuilder(val type: String, val config: String?) {

	fun build(): RemoteUserMapper {
		val gson = Gson()
		val s = config ?: "{}"
		@Suppress("UNCHECKED_CAST")
		val c = Class.forName(type) as Class<RemoteUserMapper>
		return gson.fromJson(s, c)
	}

}
