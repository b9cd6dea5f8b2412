/*
 * Submits an application by gathering the submission rule, spooler details, current user and job
 * settings from the environment into one ApplicationInput. It hands that input to the application
 * manager to start. It then answers with a redirect element pointing at the spooler view.
 */
package com.raldanor.plugin.hpc.service.actions

import com.ef.EFRedirect
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.SpoolerInputData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import java.net.URLEncoder
import org.w3c.dom.Element

class SubmitApplicationAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val ruleId = env.submitCluster()
        val spoolerDetails = env.applicationSpooler()
        // Falls back to "efnobody" when EF_USER is absent or null; a value of another type fails
        // the cast with ClassCastException.
        val currentUser = env.properties()["EF_USER"] as String? ?: "efnobody"
        val appInput = ApplicationInput(
                ruleId,
                currentUser,
                SpoolerInputData(spoolerDetails.uri, env.spoolerName(), spoolerDetails.path, spoolerDetails.allMetadata),
                JobInputData(env.queue(), env.jobname(), env.project(), env.stdout(), env.stderr(),
                        env.resource(), env.host(), env.submitopts(), env.commandType(), env.command(),
                        env.input()), env.hpcProperties())
        env.applicationManager().start(appInput)
        // The spooler URI is URL-encoded so that it can sit as a single query parameter inside the
        // redirect target.
        val spoolerEncoded = URLEncoder.encode(spoolerDetails.uri, "UTF-8")
        val element = EFRedirect("?_uri=//com.raldanor.system/show.spooler&_spooler=$spoolerEncoded").toElement()
        return element
    }

}
