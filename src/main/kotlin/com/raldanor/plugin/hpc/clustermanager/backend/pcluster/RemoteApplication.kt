/*
 * Works out every location of one application from its id and remote user: a local temporary
 * folder, bucket keys under applications/<id>, and head node folders under the user's home. The
 * job and spooler scripts take both ends of each copy from here, so the two ends always agree.
 * cluster looks up the application's cluster in storage.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.EF_TEMP_ROOT
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData

/**
 * Where the data of an application lives: its job data in the temporary directory of the portal,
 * in the bucket of the cluster and on the head node, below the ".ef" folder of the remote user,
 * and its spooler in the bucket and on the head node.
 */
class RemoteApplication(private val container: PluginContainer, private val application: ApplicationData) {

    fun jobName(): String = application.job.jobname

    /**
     * The temporary root comes from the EF_TEMP_ROOT setting, so changing that setting moves the
     * job data of every application.
     */
    fun localJobPath(): String = application.tmpDir(EF_TEMP_ROOT.value(container.environment()))

    /**
     * Bucket keys are relative and have no leading slash.
     */
    fun s3JobPath(): String = "applications/${application.id}/job"

    fun s3SpoolerPath(): String = "applications/${application.id}/spooler"

    fun remoteJobPath(): String = "${remoteApplicationPath()}/job"

    fun remoteSpoolerPath(): String = "${remoteApplicationPath()}/spooler"

    /**
     * The job script: it sets the environment of the application and runs its command.
     */
    fun remoteEnvironmentScriptPath(): String = "${remoteJobPath()}/$ENVIRONMENT_SCRIPT"

    /**
     * The script that submits the job script to the scheduler.
     */
    fun remoteSubmitJobScriptPath(): String = "${remoteJobPath()}/$SUBMIT_SCRIPT"

    /**
     * Takes the remote user's home to be /home/<user>, e.g. user u and id 7 give
     * /home/u/.ef/applications/7.
     */
    private fun remoteApplicationPath(): String = "/home/${application.remoteUser}/.ef/applications/${application.id}"

    companion object {
        const val ENVIRONMENT_SCRIPT = "environment.sh"
        const val SUBMIT_SCRIPT = "submit.sh"
    }
}

/**
 * The ParallelCluster cluster that runs the application.
 */
fun cluster(storage: Storage, application: ApplicationData): ParallelCluster =
    ParallelCluster(storage.findCluster(application.clusterId))
