/*
 * Exposes the local-data copy as a scriptlet call that returns an XML Element, by building a
 * CopyDataFromLocalAction for one application id and handing it to Runner.ElementRunner.
 */
package com.raldanor.plugin.hpc.service.parallelcluster

import com.ef.AbstractScriptlet
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.service.Runner
import com.raldanor.plugin.hpc.service.parallelcluster.actions.CopyDataFromLocalAction
import org.w3c.dom.Element

/**
 * ParallelCluster related operation
 */
class ParallelClusterService(scriptletEnvironment: ScriptletEnvironment) : AbstractScriptlet(scriptletEnvironment) {
    fun copyDataFromLocal(applicationId: String): Element {
        // The action and the raldanor() value are passed to the runner together.
        return Runner.ElementRunner.run(raldanor(), CopyDataFromLocalAction(applicationId))
    }
}
