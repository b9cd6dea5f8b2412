/*
 * Builds the shell script text that moves one application's job data from the portal to the head
 * node through the cluster's bucket, and deletes it afterwards. The paths come from
 * RemoteApplication, and the bucket commands come from S3Scripts, which is set up once from the
 * cluster found in storage.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Scripts
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData

/**
 * Scripts moving the job data of an application (see RemoteScript) from the portal to the head
 * node through the bucket of its cluster, and deleting it.
 */
class ParallelClusterJobData(container: PluginContainer, application: ApplicationData) {

    private val remote = RemoteApplication(container, application)
    private val s3Scripts = S3Scripts(container.log(), cluster(container.storage(), application).s3ConnectionParameters())
    /**
     * Both copy scripts use this one name, so the copy to the head node finds the archive that the
     * copy to the bucket wrote.
     */
    private val tarFileName = s3Scripts.tarFileName("job", application.id)

    fun copyApplicationDataFromLocalToS3Script(): String =
        s3Scripts.copyFromLocalDirScript(remote.localJobPath(), remote.s3JobPath(), tarFileName)

    fun copyApplicationDataFromS3ToRemoteDirScript(): String =
        s3Scripts.copyToRemoteDirScript(remote.s3JobPath(), remote.remoteJobPath(), tarFileName)

    fun deleteRemoteHostJobDataScript(): String = "rm -rf ${shellQuote(remote.remoteJobPath())}"

    fun deleteS3JobDataScript(): String = s3Scripts.removeFolderScript(remote.s3JobPath())

    /**
     * Wraps value in single quotes and turns each inner quote into '\'' so the shell reads the
     * path as one word, e.g. a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
