/*
 * Copies one application's local data through a backend that is chosen by the application's
 * cluster.
 */
package com.raldanor.plugin.hpc.service.parallelcluster.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class CopyDataFromLocalAction(private val applicationId: String) : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val application = env.storage().findApplication(applicationId)
        // The cluster is looked up by the application's clusterId, so the application lookup must
        // come first.
        val cluster = env.storage().findCluster(application.clusterId)
        val backendName = cluster.backendName
        env.backendFactory().backend(backendName).copyDataFromLocal(application)
        // The Element returned here comes from success(), not from the copy call's result.
        return success()
    }
}
