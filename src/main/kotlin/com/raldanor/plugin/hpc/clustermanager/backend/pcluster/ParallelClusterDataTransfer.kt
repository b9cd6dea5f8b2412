/*
 * Moves an application's data between the local machine, an S3 bucket and a ParallelCluster host,
 * and removes it again. Uploads run locally through AwsCommandExecutor with temporary credentials
 * for the cluster's S3 role, narrowed by a session policy built for the application's job and
 * spooler S3 paths. Copies onto the cluster run over SSM as the application's remote user, under a
 * get-and-delete policy. copyDataFromLocal chains the upload and the remote copy as two steps in a
 * ParallelClusterDataTransferStepSequence, and each step carries a matching delete action. Files
 * come back to a local spooler through S3 under a fresh UUID, and the delete path clears the
 * cluster host before S3.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.AwsCommandExecutor
import com.raldanor.plugin.hpc.clustermanager.backend.aws.RemoteCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.measureTime
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.Entity
import java.util.UUID

/**
 * Holds only the container and its log; every other collaborator is created anew by the private
 * helpers at the bottom on each call.
 */
class ParallelClusterDataTransfer(val container: PluginContainer) {

    private val log = container.log()

    /**
     * Pairs the local-to-S3 upload with an S3 delete for the same application; both lambdas
     * receive the ApplicationData the step is run with.
     */
    private fun copyApplicationDataFromLocalToS3Step(): ParallelClusterDataTransferStep {
        return ParallelClusterDataTransferStep(container,
                "copyApplicationDataFromLocalToS3",
                {
                    // Each action reports failure by returning false instead of throwing; the
                    // exception is only logged.
                    try {
                        copyApplicationDataFromLocalToS3(it)
                        true
                    } catch (ex: Exception) {
                        container.log().error("copyApplicationDataFromLocalToS3 failed for application ${it.id}", ex)
                        false
                    }
                },
                {
                    // The second action deletes the application's S3 data that the first action
                    // uploads.
                    try {
                        deleteDataFromS3(it)
                        true
                    } catch (ex: Exception) {
                        container.log().error("copyApplicationDataFromLocalToS3 failed for application ${it.id}", ex)
                        false
                    }
                })
    }

    /**
     * Pairs the S3-to-cluster copy with a delete of the application's job and spooler data on the
     * cluster host.
     */
    private fun copyApplicationDataFromS3ToRemoteDirStep(): ParallelClusterDataTransferStep {
        return ParallelClusterDataTransferStep(container,
                "copyApplicationDataFromS3ToRemoteDirStep",
                {
                    try {
                        // The backend operation is recorded before the copy starts, so it is
                        // already set even if the copy throws.
                        container.storage().updateApplicationBackendOperation(it, "COPYING_DATA_TO_REMOTE")
                        copyApplicationDataFromS3ToRemoteDir(it)
                        true
                    } catch (ex: Exception) {
                        container.log().error("copyApplicationDataFromLocalToS3 failed for application ${it.id}", ex)
                        false
                    }
                },
                {
                    // The second action deletes the remote directory data that the first action
                    // copies from S3.
                    try {
                        deleteDataFromRemoteDir(it)
                        true
                    } catch (ex: Exception) {
                        container.log().error("copyApplicationDataFromLocalToS3 failed for application ${it.id}", ex)
                        false
                    }
                })
    }

    /**
     * Joins the job data and spooler upload scripts with ';' into one command string and runs it
     * locally as the application owner. The credentials come from the cluster's profile, region
     * and S3 role, plus a put-object session policy built for the bucket and the application's job
     * and spooler S3 paths. The nested lets only bind the command, cluster and remote application
     * for that single execute call.
     */
    fun copyApplicationDataFromLocalToS3(application: ApplicationData) = measureTime(log, "copyApplicationDataFromLocalToS3") {
        listOf(
                parallelClusterJobData(application).copyApplicationDataFromLocalToS3Script(),
                remoteSpooler(application).copyApplicationDataFromLocalToS3Script()
        ).joinToString(";").let { copyDataCommand ->
            cluster(application).let { cluster
                ->
                remoteApplication(application).let { remoteApplication
                ->
                awsCommandExecutor().let {
                    it.execute(
                            application.owner,
                            temporaryCredentials(
                                    profileName = cluster.options.profileName,
                                    region = cluster.options.region,
                                    roleArn = cluster.options.s3RoleArn,
                                    policy = policyProvider().createS3PutObjectSessionPolicy(cluster.options.bucketArn,
                                            remoteApplication.s3JobPath(), remoteApplication.s3SpoolerPath())
                                        .also {
                                            // Logs the generated session policy at debug level
                                            // before it reaches the credentials provider.
                                            log.debug("applied policy: $it")
                                        }
                            ),
                            copyDataCommand
                    )
                }

            }
        } }
    }

    /**
     * Joins the job data and spooler download scripts with newlines into one script.
     * runScriptAsUserWithCredentials wraps it into commands that run as the remote user, with home
     * /home/<remoteUser>/.ef. The commands assume the S3 role under a get-and-delete policy for
     * the job and spooler paths. The resulting list is joined with ';' into the single string that
     * launch takes.
     */
    fun copyApplicationDataFromS3ToRemoteDir(application: ApplicationData) = measureTime(log, "copyDataToRemoteDir") {
        val cluster = cluster(application)
        listOf(
                parallelClusterJobData(application).copyApplicationDataFromS3ToRemoteDirScript(),
                remoteSpooler(application).copyApplicationDataFromS3ToRemoteDirScript()
        ).joinToString("\n").let { copyDataCommand ->
            val remoteApplication = remoteApplication(application)
            // The copy is launched through SsmAsyncTasks, keyed by the application id and the
            // COPYTOREMOTE tag, instead of through SsmBackend.runCommand.
            ssmAsyncTasks(cluster).launch(
                    Entity.APPLICATION,
                    application.id,
                    "COPYTOREMOTE",
                    remoteCommand().runScriptAsUserWithCredentials(
                            commands = copyDataCommand,
                            user = application.remoteUser,
                            userHome = "/home/${application.remoteUser}/.ef",
                            roleArn = cluster.options.s3RoleArn,
                            sessionPolicy = policyProvider().createS3GetDeleteObjectSessionPolicy(cluster.options.bucketArn,
                                    remoteApplication.s3JobPath(),
                                    remoteApplication.s3SpoolerPath())
                    ).joinToString(";")
            )
        }
    }

    /**
     * Brings cluster files back in two hops. First, the spooler's upload script gets remoteFiles
     * and path and runs over SSM, with put rights on the spooler S3 path only. Then the local
     * script pulls from S3 into localSpooler. The UUID is generated once per call and given to
     * both scripts, so the second hop addresses what the first one wrote.
     */
    fun copyFilesToLocalSpooler(application: ApplicationData, remoteFiles: String, path: String, localSpooler: String) =
            measureTime(log, "copyFilesToLocalSpooler") {
                cluster(application).let {
                    cluster ->
                    remoteApplication(application).let { remoteApplication ->
                        randomUUID().let {
                            s3UUID ->
                            remoteSpooler(application).let {
                                remoteSpooler ->
                                ssmBackend(cluster).let { backend ->
                                    backend.runCommand(
                                            *remoteCommand().runScriptAsUserWithCredentials(
                                                    commands = remoteSpooler.copyFilesFromRemoteDirToS3Script(remoteFiles, path, s3UUID),
                                                    user = application.remoteUser,
                                                    userHome = "/home/${application.remoteUser}/.ef",
                                                    roleArn = cluster.options.s3RoleArn,
                                                    sessionPolicy = policyProvider().createS3PutObjectSessionPolicy(cluster.options.bucketArn,
                                                            remoteApplication.s3SpoolerPath())
                                            ).toTypedArray()
                                    )
                                }
                                // Runs only after the remote upload command returns, using get and
                                // delete rights limited to the spooler S3 path.
                                awsCommandExecutor().execute(
                                        application.owner,
                                        temporaryCredentials(
                                                profileName = cluster.options.profileName,
                                                region = cluster.options.region,
                                                roleArn = cluster.options.s3RoleArn,
                                                policy = policyProvider().createS3GetDeleteObjectSessionPolicy(cluster.options.bucketArn, remoteApplication.s3SpoolerPath())
                                        ),
                                        remoteSpooler.copyFilesFromS3ToLocalDirScript(s3UUID, localSpooler)
                                )
                            }
                        }
                    }
                }
            }

    /**
     * A new sequence is built on every call from freshly created steps, each with its own upload
     * and delete pair.
     */
    fun copyDataFromLocal(application: ApplicationData) {
        // Order matters here: the second step reads from S3 what the first step uploaded.
        ParallelClusterDataTransferStepSequence(
                container,
                arrayOf(
                        copyApplicationDataFromLocalToS3Step(),
                        copyApplicationDataFromS3ToRemoteDirStep()
                )
        ).execute(application)
    }

    /**
     * The remote copies are removed before the S3 data. An exception from the remote delete skips
     * the S3 delete.
     */
    fun deleteRemoteData(application: ApplicationData) = measureTime(log, "deleteRemoteData for application ${application.id}") {
        deleteDataFromRemoteDir(application)
        deleteDataFromS3(application)
    }

    /**
     * Builds a new SSM backend from the cluster's connection params for this single delete call.
     */
    private fun deleteDataFromRemoteDir(application: ApplicationData) {
        val cluster = cluster(application)
        val remoteSpooler = remoteSpooler(application)
        val jobData = parallelClusterJobData(application)
        val backend = ssmBackend(cluster)
        // The spooler and job data deletes go to the cluster in a single runCommand call.
        backend.runCommand(remoteSpooler.deleteRemoteHostSpoolerScript(), jobData.deleteRemoteHostJobDataScript())
    }

    /**
     * Unlike the upload and copy methods, these scripts get no temporary credentials from this
     * class; execBash receives only the script text.
     */
    private fun deleteDataFromS3(application: ApplicationData) {
        val remoteSpooler = remoteSpooler(application)
        val jobData = parallelClusterJobData(application)
        // S3 cleanup runs locally in bash, spooler data first and then job data.
        shellCommand().execBash(script = remoteSpooler.deleteS3SpoolerScript())
        shellCommand().execBash(script = jobData.deleteS3JobDataScript())
    }

    /**
     * Returns the ShellCommand object itself, so every call uses the same instance.
     */
    private fun shellCommand() = ShellCommand

    /**
     * Delegates to the two-argument cluster function, resolving the application's ParallelCluster
     * from the container's storage again on every call.
     */
    private fun cluster(application: ApplicationData) = cluster(container.storage(), application)
    private fun remoteCommand() = RemoteCommand(log)
    private fun remoteSpooler(application: ApplicationData) = ParallelClusterRemoteSpooler(container, application)
    private fun parallelClusterJobData(application: ApplicationData) = ParallelClusterJobData(container, application)
    private fun remoteApplication(application: ApplicationData) = RemoteApplication(container, application)
    private fun awsCommandExecutor() = AwsCommandExecutor(log, container.serviceExecutor())
    /**
     * Creates a provider for the given profile, region, role and session policy and returns its
     * credentialsMap, which the AwsCommandExecutor calls pass along with the owner and command.
     */
    private fun temporaryCredentials(profileName: String, region: String, roleArn: String, policy: String) =
            TemporaryCredentialsProvider(
                    container, profileName, region, roleArn, policy
            ).credentialsMap()

    /**
     * Each SsmAsyncTasks gets the cluster id and its own newly built SsmBackend, separate from any
     * backend made elsewhere in the same method.
     */
    private fun ssmAsyncTasks(cluster: ParallelCluster) = SsmAsyncTasks(
            container,
            cluster.id,
            ssmBackend(cluster)
    )

    /**
     * The cast throws ClassCastException when the cluster's connection params are not
     * SsmConnectionParams, so every method here that reaches the cluster over SSM needs such a
     * cluster.
     */
    private fun ssmBackend(cluster: ParallelCluster) = SsmBackend(
            container,
            cluster.connectionParams() as SsmConnectionParams
    )

    /**
     * A new policies provider is created per call; the policy methods used here receive the bucket
     * ARN and the S3 paths they cover.
     */
    private fun policyProvider() = S3SessionPoliciesProvider()

    /**
     * A new random UUID is generated on every call; it is never cached.
     */
    private fun randomUUID() = UUID.randomUUID().toString()
}
