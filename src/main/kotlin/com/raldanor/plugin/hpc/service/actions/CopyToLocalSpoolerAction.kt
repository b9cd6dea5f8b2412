/*
 * Copies the chosen remote spooler files of an application into the local spooler and replies with
 * ef:success.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Copies the named files (one a line) of a folder of the remote spooler into the local spooler.
 */
class CopyToLocalSpoolerAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        // The vroot gives the application id, path the remote folder, fileNames the files and
        // spoolerDir the local target.
        env.clusterManager().copyToLocalSpooler(applicationId(env.vroot()), env.fileNames(), env.path(), env.spoolerDir())
        return success("Files copied to the spooler")
    }
}
