/*
 * Creates cluster records from templates and drives their cloud lifecycle and application data
 * staging through a per-call ParallelCluster CLI client. Each client call first runs `pcluster
 * version` to choose between the version 2 and version 3 wrappers, then builds temporary
 * credentials from the cluster's stored profile, region and role. Lifecycle methods never throw
 * for client failures: they log the error and return a copy of the cluster in ERROR state.
 * Submission preparation is a small state machine stored on the application: the first call starts
 * an asynchronous copy and records COPYING_DATA_TO_S3, and a later call with
 * COPYING_DATA_TO_REMOTE stored checks the logged SSM command outcome.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import java.util.UUID

/** Implementation of [ParallelClusterBackend]. */
class DefaultParallelClusterBackend(val container: PluginContainer) : ParallelClusterBackend {

    /**
     * Only builds the in-memory record and makes no cloud call. The template's options and role
     * ARNs are copied into it so later lifecycle calls can rebuild credentials from the cluster
     * alone.
     */
    override fun clusterFromTemplate(template: ParallelClusterTemplate, input: ParallelClusterCreationParameters) =
        if (input.clusterName.isNotBlank()) {
            // Each run of characters outside letters, digits and hyphens becomes one hyphen, then
            // the result is cut to 60 characters. For example, template "my template" gives
            // "my-template-" plus a 36-character UUID, which is 48 characters and so untouched.
            // Template names longer than 23 characters lose the end of the UUID.
            val id = "${template.name}-${UUID.randomUUID()}".replace(Regex("[^a-zA-Z0-9-]+"), "-").take(60)

            ParallelCluster(
                id = id,
                label = input.clusterName,
                state = ParallelClusterState.WaitingForOperation.WAITING_FOR_CREATION,
                queues = template.config.queues,
                scheduler = template.config.scheduler,
                backendName = template.backend,
                acl = AclData(
                    AclData.AclPriority.ALLOW,
                    listOf("allow-to[applications:admin]", "admin-only")
                ),
                remoteUserMapper = input.remoteUserMapper,
                options = ParallelCluster.ParallelClusterOptions(
                    profileName = template.profileName,
                    region = template.config.awsRegion,
                    config = template.rawConfig,
                    bucketArn = template.bucketArn,
                    ssmRoleArn = template.ssmRoleArn,
                    s3RoleArn = template.s3RoleArn,
                    pclusterRoleArn = template.pclusterRoleArn,
                ),
            )
        } else {
            // isNotBlank also rejects whitespace-only names such as "  ".
            throw IllegalArgumentException("Cluster name must not be blank")
        }

    override fun prepareApplication(application: ApplicationData) {
        // The state change below is requested only after prepare returns, so an exception here
        // leaves the application state unchanged.
        RemoteScript(container).prepare(application)
        container.applicationManager().updateApplicationState(
            application,
            ApplicationState.PENDING,
            listOf(ApplicationState.PREPARING),
        )
    }

    /**
     * The client lookup, including the `pcluster version` shell call, happens inside the try. A
     * version failure or a null config (through `!!`) is therefore also reported as ERROR rather
     * than thrown.
     */
    override fun createCluster(cluster: ParallelCluster): ParallelCluster {

        val returnState =
            try {
                cluster.options.let {
                    parallelClusterClient(cluster).createCluster(it.region, it.config!!, cluster.id)
                }
                ParallelClusterState.CREATING
            } catch (exc: Exception) {
                container.log().error("Cluster creation failed for cluster ${cluster.id}", exc)
                ParallelClusterState.ERROR
            }
        return cluster.copy(
            state = returnState,
        )
    }

    /**
     * Follows the same pattern as createCluster: the stored raw config is pushed to the client,
     * and any exception turns into ERROR on the returned copy.
     */
    override fun updateCluster(cluster: ParallelCluster): ParallelCluster {
        val returnState =
            try {
                cluster.options.let {
                    parallelClusterClient(cluster).updateCluster(it.region, it.config!!, cluster.id)
                }
                ParallelClusterState.UPDATING
            } catch (exc: Exception) {
                container.log().error("Cluster update failed for cluster ${cluster.id}", exc)
                ParallelClusterState.ERROR
            }
        return cluster.copy(
            state = returnState,
        )
    }

    /**
     * Unlike create and update, needs no config, so a cluster whose config is null can still be
     * deleted.
     */
    override fun deleteCluster(cluster: ParallelCluster): ParallelCluster {
        val returnState =
            try {
                cluster.options.let {
                    parallelClusterClient(cluster).deleteCluster(it.region, cluster.id)
                }
                ParallelClusterState.DELETING
            } catch (exc: Exception) {
                container.log().error("Cluster deletion failed for cluster ${cluster.id}", exc)
                ParallelClusterState.ERROR
            }
        return cluster.copy(
            state = returnState,
        )
    }

    /**
     * The returned STOPPING is set as soon as the client call returns without an exception.
     */
    override fun stopCluster(cluster: ParallelCluster): ParallelCluster {
        val returnState =
            try {
                cluster.options.let {
                    parallelClusterClient(cluster).stopCluster(it.region, cluster.id)
                }
                ParallelClusterState.STOPPING
            } catch (exc: Exception) {
                container.log().error("Cluster stop failed for cluster ${cluster.id}", exc)
                ParallelClusterState.ERROR
            }
        return cluster.copy(
            state = returnState,
        )
    }

    /**
     * As with stop, the returned STARTING is set as soon as the client call returns without an
     * exception.
     */
    override fun startCluster(cluster: ParallelCluster): ParallelCluster {
        val returnState =
            try {
                cluster.options.let {
                    parallelClusterClient(cluster).startCluster(it.region, cluster.id)
                }
                ParallelClusterState.STARTING
            } catch (exc: Exception) {
                container.log().error("Cluster start failed for cluster ${cluster.id}", exc)
                ParallelClusterState.ERROR
            }
        return cluster.copy(
            state = returnState,
        )
    }

    // returns updated cluster
    override fun clusterInfo(cluster: ParallelCluster): ParallelCluster? {
        // This call is outside any try, so client or version-lookup exceptions reach the caller,
        // unlike the lifecycle methods above.
        val info = parallelClusterClient(cluster).clusterInfo(cluster)

        return if (info != null) {
            // The state comes from the client's efState. Only the stack ARN and instance id are
            // replaced in options; profile, region, roles and config carry over.
            cluster.copy(
                state = info.efState,
                options =
                    cluster.options.copy(
                        cloudformationStackArn = info.cloudformationStackArn,
                        instanceId = info.instanceId,
                    ),
            )
        } else {
            // A null from the client yields null, not the unchanged input cluster.
            null
        }
    }

    /**
     * Credentials come from the explicit arguments rather than a stored cluster, so clusters can
     * be listed before any record exists.
     */
    override fun clusterList(
        profileName: String,
        region: String,
        roleArn: String,
    ): Map<String, ParallelClusterState> {
        val log = container.log()
        val description = "clusterList"
        val start = System.currentTimeMillis()
        return try {
            val result =
                parallelClusterClient(
                    temporaryCredentialsProvider(
                        profileName = profileName,
                        region = region,
                        roleArn = roleArn,
                    ),
                ).clusterList(region)
            result
        } catch (ex: Exception) {
            // Only failures are logged, with elapsed time, and the exception is rethrown; a
            // successful call produces no monitoring line.
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            throw ex
        }
    }

    /**
     * A new remote spooler bound to the application is built for each browse.
     */
    override fun browseRspooler(
        application: ApplicationData,
        path: String,
        sortBy: String,
    ): List<SpoolerFileInfo> = remoteSpooler(application).browseRspooler(path, sortBy)

    override fun copyToLocalSpooler(
        application: ApplicationData,
        fileNames: String,
        path: String,
        localSpooler: String,
    ) = dataTransfer().copyFilesToLocalSpooler(application, fileNames, path, localSpooler)

    override fun deleteRemoteData(application: ApplicationData) {
        dataTransfer().deleteRemoteData(application)
    }

    override fun copyDataFromLocal(application: ApplicationData) {
        dataTransfer().copyDataFromLocal(application)
    }

    /**
     * A null stored operation maps to NONE, and a string that valueOf cannot match exactly maps to
     * UNKNOWN. For example, "copying_data_to_s3" is case-mismatched and becomes UNKNOWN, which
     * moves the application to ERROR.
     */
    override fun prepareSubmit(application: ApplicationData) {
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        val backendOperation =
            application.backendOperation?.let { op ->
                try {
                    BackendOperation.valueOf(op)
                } catch (e: IllegalArgumentException) {
                    BackendOperation.UNKNOWN
                }
            } ?: BackendOperation.NONE

        when (backendOperation) {
            BackendOperation.NONE -> {
                // The service runs in the background. Recording COPYING_DATA_TO_S3 afterwards
                // makes later calls fall into the no-op branch, so the copy is not started twice.
                container.serviceExecutor().executeAsynchronously(
                    serviceLocation = "\${EF_ROOT}/plugins/hpc/services/parallelcluster.actions.xml",
                    serviceName = "//parallelcluster.actions/application.copyDataFromLocal",
                    parameters = mapOf("application_id" to application.id),
                )
                container.storage().updateApplicationBackendOperation(application, "COPYING_DATA_TO_S3")
            }
            // This is the only stored operation that leads to a check of the remote copy's
            // outcome.
            BackendOperation.COPYING_DATA_TO_REMOTE -> checkRemoteCopyCompleted(application)
            BackendOperation.UNKNOWN -> {
                container.log().error("Application ${application.id} has a not recognized backend operation: ${application.backendOperation}")
                container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
            }
            else -> Unit
        }
    }

    /**
     * Constant names must match the stored backendOperation strings exactly. NONE and UNKNOWN are
     * assigned only by prepareSubmit's own mapping.
     */
    enum class BackendOperation {
        UNKNOWN,
        NONE,
        COPYING_DATA_TO_S3,
        COPYING_DATA_TO_REMOTE,
    }

    /**
     * Reads the logged SSM command for operation COPYTOREMOTE. Outcomes other than SUCCESS and
     * ERROR leave everything as is, so a later call checks again.
     */
    private fun checkRemoteCopyCompleted(application: ApplicationData) {

        val ssmCommandData =
            container.storage().loadSsmCommandLog(
                entity = Entity.APPLICATION,
                entityId = application.id,
                operation = "COPYTOREMOTE",
            )

        if (ssmCommandData != null) {
            when (ssmCommandData.outcome) {
                SsmCommandData.SsmOutcome.SUCCESS ->
                    if (!container.applicationManager().updateApplicationState(
                            application,
                            ApplicationState.WAITING_FOR_SUBMISSION,
                            listOf(ApplicationState.PREPARING_REMOTE),
                        )
                    ) {
                        // If the move to WAITING_FOR_SUBMISSION is not applied, the copied remote
                        // data is deleted so it is not left behind.
                        dataTransfer().deleteRemoteData(application)
                    }

                SsmCommandData.SsmOutcome.ERROR -> {
                    container.log().error("SsmCommandData associated with ${application.id} is in ERROR state: ${ssmCommandData.message}")

                    container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)

                    // Deletion follows the ERROR state update, so a failed delete happens after
                    // the application is already marked as failed.
                    dataTransfer().deleteRemoteData(application)
                }
                else -> Unit
            }
        } else {
            // With no command log, the application is marked ERROR but no remote data deletion is
            // attempted.
            container.log().error("SUBMIT command log not found for application ${application.id}")
            container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
        }
    }

    /**
     * A fresh transfer helper is built on every call; no state is kept between operations.
     */
    private fun dataTransfer() = ParallelClusterDataTransfer(container)

    private fun remoteSpooler(application: ApplicationData) = ParallelClusterRemoteSpooler(container, application)

    private fun temporaryCredentialsProvider(
        profileName: String,
        region: String,
        roleArn: String,
    ) = TemporaryCredentialsProvider(container, profileName, region, roleArn)

    /**
     * Uses the cluster's pcluster role ARN, not the SSM or S3 role ARNs it also stores.
     */
    private fun parallelClusterClient(cluster: ParallelCluster) =
        parallelClusterClient(
            credentialsProvider =
                temporaryCredentialsProvider(
                    profileName = cluster.options.profileName,
                    region = cluster.options.region,
                    roleArn = cluster.options.pclusterRoleArn,
                ),
        )

    /**
     * Output starting with "2" selects the version 2 wrapper, and any other output selects version
     * 3. For example, "2.11.0" picks ParallelCluster2Cli while "3.1.0" picks ParallelCluster3Cli.
     */
    private fun parallelClusterClient(credentialsProvider: TemporaryCredentialsProvider): ParallelClusterClient =
        if (parallelClusterInstalledVersion().startsWith("2")) {
            ParallelCluster2Cli(container.log(), credentialsProvider)
        } else {
            ParallelCluster3Cli(container.log(), credentialsProvider)
        }

    /**
     * Runs on every client construction. A non-zero exit throws with the exit code, stdout and
     * stderr, and successful output is trimmed before the prefix check.
     */
    private fun parallelClusterInstalledVersion(): String {
        val command = "pcluster version"
        val res = shellCommand().execBash(command = command)
        if (res.exitValue != 0) {
            throw Exception("Cannot retrieve pcluster version: command failed with error ${res.exitValue}, output ${res.stdout}, error ${res.stderr}")
        }
        return res.stdout.trim()
    }

    /**
     * Returns the ShellCommand object itself rather than a new instance.
     */
    private fun shellCommand() = ShellCommand
}
