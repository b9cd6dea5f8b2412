/*
 * Writes an application's two scripts into its local job folder before that folder is copied to
 * the cluster. prepare creates the folder, writes the job script from the environment and command,
 * writes the submit script from the cluster's backend, and then opens the permissions.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.Shell
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import java.io.File

/**
 * Writes the job data of an application, which is later copied to the head node, into its local
 * job folder: the job script and the script that submits it.
 */
class RemoteScript(private val container: PluginContainer) {

    fun prepare(application: ApplicationData) {
        // mkdirs creates missing parents and leaves an existing folder as it is, and writeText
        // overwrites, so prepare can run again on the same application.
        val dir = File(RemoteApplication(container, application).localJobPath()).apply { mkdirs() }
        // The job script exports the environment of the application, then runs its command
        File(dir, RemoteApplication.ENVIRONMENT_SCRIPT).writeText(
            "#!/bin/bash\n" + Shell(container.log()).generateEnvScript(application.environment) + application.job.command + "\n")
        // The submit command comes from the backend named by the application's cluster.
        File(dir, RemoteApplication.SUBMIT_SCRIPT).writeText(
            "#!/bin/bash\n" + backend(application).getSubmitCommand(application) + "\n")
        // The folder is read by the owner of the application, who copies it to the bucket
        dir.walk().forEach { it.setReadable(true, false); it.setExecutable(true, false) }
        container.log().debug("Job data of application ${application.id} written in ${dir.path}")
    }

    private fun backend(application: ApplicationData) =
        container.backendFactory().backend(container.storage().findCluster(application.clusterId).backendName)
}
