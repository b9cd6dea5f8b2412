/*
 * Records one SSM command sent for an entity on a cluster, defaulting to RUNNING, no S3 fallback
 * and no message.
 */
package com.raldanor.plugin.hpc.common.model

data class SsmCommandData(
	val entity: Entity,
	val entityId: String,
	val operation: String,
	val clusterId: String,
	val commandId: String,
	val command: String,
	val s3Fallback: Boolean = false,
	val outcome: SsmOutcome = SsmOutcome.RUNNING,
	val message: String? = null) {

	enum class SsmOutcome {
		SUCCESS, ERROR, RUNNING
	}

}
