/*
 * Sends shell commands to a cluster through SSM and records each one in storage, so that check can
 * later poll for the results. launch and launchWithS3Fallback differ in two ways: the second wraps
 * the command so that output longer than maxLength goes to S3, and it stores the s3Fallback flag.
 * check reads that flag to decide whether to read the output back from S3 through S3Backend.
 * Storage is the only link between sending and polling, so a command missing from the SSM log is
 * never checked.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

import com.raldanor.plugin.hpc.clustermanager.backend.aws.RemoteCommand
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.S3SessionPoliciesProvider
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Backend
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.pmap
import java.util.UUID

class SsmAsyncTasks(
    val container: PluginContainer,
    val clusterId: String,
    val ssmBackend: SsmBackend
) {

    fun launch(entity: Entity, entityId: String, operation: String, command: String) {
        launchInternal(entity, entityId, operation, command, false)
    }

    fun launchWithS3Fallback(
        entity: Entity,
        entityId: String,
        operation: String,
        command: String,
        s3BucketArn: String,
        s3RoleArn: String,
        maxLength: Int
    ) {
        launchInternal(
            entity,
            entityId,
            operation,
            commandsWithS3Fallback(command, s3BucketArn, s3RoleArn, maxLength).joinToString(";"),
            true
        )
    }

    private fun launchInternal(
        entity: Entity,
        entityId: String,
        operation: String,
        command: String,
        s3Fallback: Boolean
    ) {
        // The command id returned by sendCommand is stored together with the exact command text;
        // check later fetches results by this id.
        ssmBackend.sendCommand(command).let {
            container.storage().addSsmCommandLog(
                SsmCommandData(entity, entityId, operation, clusterId, it.commandId(), command, s3Fallback)
            )
        }
    }

    fun commandsWithS3Fallback(command: String, s3BucketArn: String, s3RoleArn: String, maxLength: Int): List<String> {
        return remoteCommand().run {
            // A fresh UUID per call keeps two commands from writing their output to the same S3
            // key.
            val outputPath = "ssm/output_${randomUuid()}"
            val sourceCommand = fallbackOutputToS3(command, s3BucketArn, outputPath, maxLength).joinToString(";")
            // The wrapped script runs under the role's credentials, narrowed by a session policy
            // built from the bucket ARN and the ssm prefix.
            runScriptWithCredentials(sourceCommand, s3RoleArn, s3PoliciesProvider().createS3PutObjectSessionPolicy(s3BucketArn, "ssm"))
        }
    }

    private fun randomUuid(): String {
        return UUID.randomUUID().toString()
    }

    private fun remoteCommand(): RemoteCommand {
        return RemoteCommand(container.log())
    }

    private fun s3PoliciesProvider(): S3SessionPoliciesProvider {
        return S3SessionPoliciesProvider()
    }

    private fun s3Backend(): S3Backend {
        // Built anew on each call, reading the cluster from storage, so the S3 connection
        // parameters follow the currently stored cluster.
        return S3Backend(container, parallelCluster(clusterId).s3ConnectionParameters())
    }

    private fun parallelCluster(clusterId: String): ParallelCluster {
        return ParallelCluster(container.storage().findCluster(clusterId))
    }

    // Polls the running SSM commands of the cluster and stores the outcome of the finished ones
    suspend fun check() {
        // pmap handles each running command separately; an exception in one is logged and turns
        // into null, so the remaining commands are still processed.
        pmap(container.storage().listRunningSsmCommands(clusterId)) {
            val log = container.log()
            val message = "SSM command result parsing failed for SSM command ${it.commandId}"
            try {
                val result = try {
                    ssmBackend.getCommandResult(it.commandId)
                } catch (x: InProgressException) {
                    container.log().debug("SSM command ${it.commandId} is still RUNNING")
                    null
                }
                // outcome starts from the SSM success flag, but a failed S3 fallback parse
                // downgrades it to ERROR.
                result?.also { _ ->
                    var outcome =
                        if (result.success) SsmCommandData.SsmOutcome.SUCCESS else SsmCommandData.SsmOutcome.ERROR
                    // A failed command stores its error and output joined by " - ", so error
                    // "Failed" with output "x" is stored as "Failed - x".
                    val message =
                        if (result.success) {
                            if (it.s3Fallback) {
                                val log = container.log()
                                val message = "Error parsing output with s3 fallback for " +
                                        "${it.entity} with id ${it.entityId} and operation ${it.operation}"
                                try {
                                    remoteCommand().parseOutputWithFallbackToS3(result.output, s3Backend())
                                } catch (e: Exception) {
                                    log.error(message, e)
                                    outcome = SsmCommandData.SsmOutcome.ERROR
                                    // The exception message becomes the stored output; if it is
                                    // null, an empty string is stored.
                                    e.message
                                }
                            } else {
                                result.output
                            }
                        } else {
                            "${result.error} - ${result.output}"
                        }

                    // The update is keyed by entity, entity id and operation, not by the command
                    // id.
                    container.storage().updateSsmCommandOutcome(it.entity, it.entityId, it.operation, outcome, message ?: "")
                }
            } catch (e: Exception) {
                log.error(message, e)
                null
            }
        }
    }

}
