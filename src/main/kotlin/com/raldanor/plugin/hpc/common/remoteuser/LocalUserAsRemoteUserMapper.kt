/*
 * Maps each local user to a remote user with the same name, unchanged.
 */
package com.raldanor.plugin.hpc.common.remoteuser

data class LocalUserAsRemoteUserMapper(val nothing: Nothing? = null) : RemoteUserMapper {

	override fun mapToRemoteUser(localUser: String): String {
		return localUser
	}

	override fun description(): String {
		return "Multi User 1:1"
	}
}
