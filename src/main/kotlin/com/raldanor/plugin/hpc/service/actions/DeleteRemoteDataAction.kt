/*
 * Passes the request's spooler URI to the cluster manager for deletion and replies with
 * ef:success.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Deletes the remote data and the applications of a spooler, killing their running jobs.
 */
class DeleteRemoteDataAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        // spoolerDirUri, not vroot, names the spooler here.
        env.clusterManager().deleteRemoteData(env.spoolerDirUri())
        return success("Remote data deleted")
    }
}
