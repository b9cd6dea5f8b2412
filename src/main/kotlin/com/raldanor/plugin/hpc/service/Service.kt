/*
 * Exposes HPC cluster, host, job, spooler and template operations as public methods of a
 * scriptlet, each backed by its own action class. Service passes its ScriptletEnvironment to
 * AbstractScriptlet and has no fields of its own. Each method gets the environment from raldanor()
 * and passes it, together with a newly built action, to ElementRunner or StringRunner. Six methods
 * take parameters and give them to the action's constructor; the rest build their actions with no
 * arguments.
 */
package com.raldanor.plugin.hpc.service

import com.ef.AbstractScriptlet
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.service.Runner.ElementRunner
import com.raldanor.plugin.hpc.service.Runner.StringRunner
import com.raldanor.plugin.hpc.service.actions.BrowseRspoolerAction
import com.raldanor.plugin.hpc.service.actions.ClusterInfoAction
import com.raldanor.plugin.hpc.service.actions.CopyToLocalSpoolerAction
import com.raldanor.plugin.hpc.service.actions.CreateClusterAction
import com.raldanor.plugin.hpc.service.actions.DeleteClusterAction
import com.raldanor.plugin.hpc.service.actions.DeleteRemoteDataAction
import com.raldanor.plugin.hpc.service.actions.DeleteTemplateAction
import com.raldanor.plugin.hpc.service.actions.HostInfoAction
import com.raldanor.plugin.hpc.service.actions.ImportClusterAction
import com.raldanor.plugin.hpc.service.actions.ImportTemplateAction
import com.raldanor.plugin.hpc.service.actions.JobActionAction
import com.raldanor.plugin.hpc.service.actions.JobInfoAction
import com.raldanor.plugin.hpc.service.actions.ListClusterActionsAction
import com.raldanor.plugin.hpc.service.actions.ListClusterQueuesAction
import com.raldanor.plugin.hpc.service.actions.ListClusterRulesAction
import com.raldanor.plugin.hpc.service.actions.ListClustersAction
import com.raldanor.plugin.hpc.service.actions.ListClustersToImportAction
import com.raldanor.plugin.hpc.service.actions.ListHostsAction
import com.raldanor.plugin.hpc.service.actions.ListHostsSlotsChartAction
import com.raldanor.plugin.hpc.service.actions.ListHostsStatusChartAction
import com.raldanor.plugin.hpc.service.actions.ListJobActionsAction
import com.raldanor.plugin.hpc.service.actions.ListJobsAction
import com.raldanor.plugin.hpc.service.actions.ListRuleHostsAction
import com.raldanor.plugin.hpc.service.actions.ListRuleQueuesAction
import com.raldanor.plugin.hpc.service.actions.ListTemplateActionsAction
import com.raldanor.plugin.hpc.service.actions.ListTemplatesAction
import com.raldanor.plugin.hpc.service.actions.RefreshApplicationsAction
import com.raldanor.plugin.hpc.service.actions.RefreshJobsAction
import com.raldanor.plugin.hpc.service.actions.RenameClusterAction
import com.raldanor.plugin.hpc.service.actions.RenameTemplateAction
import com.raldanor.plugin.hpc.service.actions.RestoreClusterAction
import com.raldanor.plugin.hpc.service.actions.RunValidationScriptAction
import com.raldanor.plugin.hpc.service.actions.ShareClusterAction
import com.raldanor.plugin.hpc.service.actions.SpoolerJobsAction
import com.raldanor.plugin.hpc.service.actions.StartClusterAction
import com.raldanor.plugin.hpc.service.actions.StopClusterAction
import com.raldanor.plugin.hpc.service.actions.SubmitApplicationAction
import com.raldanor.plugin.hpc.service.actions.TemplateInfoAction
import com.raldanor.plugin.hpc.service.actions.UpdateAndGetClusterDataAction
import com.raldanor.plugin.hpc.service.actions.UpdateClusterAction
import org.w3c.dom.Element

/**
 * HPC service scriptlet implementation.
 */
class Service(scriptletEnvironment: ScriptletEnvironment) : AbstractScriptlet(scriptletEnvironment) {

    /**
     * Every method builds a fresh action per call and passes it, with the environment from
     * raldanor(), to a runner. ElementRunner serves the methods that return a DOM Element and
     * StringRunner those that return a String, so changing a return type means switching the
     * runner as well.
     */
    fun submitApplication() : Element = ElementRunner.run(raldanor(), SubmitApplicationAction())

    /**
     * Every list, chart and info method in this class returns a String through StringRunner,
     * including listTemplates and listClustersToImport further down.
     */
    fun listClusterRules(): String = StringRunner.run(raldanor(), ListClusterRulesAction())

    fun listClusters(): String = StringRunner.run(raldanor(), ListClustersAction())

    fun listHosts(): String = StringRunner.run(raldanor(), ListHostsAction())

    fun listRuleHosts(): String = StringRunner.run(raldanor(), ListRuleHostsAction())

    /**
     * The public name listQueues differs from the action it runs, ListClusterQueuesAction, so
     * searching for either name alone will not find the other.
     */
    fun listQueues(): String = StringRunner.run(raldanor(), ListClusterQueuesAction())

    fun listRuleQueues(): String = StringRunner.run(raldanor(), ListRuleQueuesAction())

    fun listHostsStatusChart(): String = StringRunner.run(raldanor(), ListHostsStatusChartAction())

    fun listHostsSlotsChart(): String = StringRunner.run(raldanor(), ListHostsSlotsChartAction())

    fun listJobs() : String  = StringRunner.run(raldanor(), ListJobsAction())

    fun listJobActions() : String = StringRunner.run(raldanor(), ListJobActionsAction())

    fun listClusterActions() : String = StringRunner.run(raldanor(), ListClusterActionsAction())

    fun listTemplateActions() : String = StringRunner.run(raldanor(), ListTemplateActionsAction())

    /**
     * Unlike listJobs, which returns a String, the job refresh goes through ElementRunner and
     * returns an Element.
     */
    fun refreshJobs() : Element = ElementRunner.run(raldanor(), RefreshJobsAction())

    fun refreshApplications() : Element = ElementRunner.run(raldanor(), RefreshApplicationsAction())

    /**
     * Both arguments are Strings and are passed in order, applicationId first and then scriptPath,
     * so swapping them would still compile.
     */
    fun runValidationScript(applicationId : String, scriptPath: String) : Element =
        ElementRunner.run(raldanor(), RunValidationScriptAction(applicationId, scriptPath))

    fun spoolerJobs() : String = StringRunner.run(raldanor(), SpoolerJobsAction())

    fun hostInfo() : String = StringRunner.run(raldanor(), HostInfoAction())

    fun jobInfo(): String = StringRunner.run(raldanor(), JobInfoAction())

    /**
     * jobAction returns a String through StringRunner, while the spooler copy and delete methods
     * below return an Element.
     */
    fun jobAction() : String = StringRunner.run(raldanor(), JobActionAction())

    fun browseRspooler() : String  = StringRunner.run(raldanor(), BrowseRspoolerAction())

    /**
     * The copy and delete spooler operations take no parameters and build their actions with no
     * arguments.
     */
    fun copyToLocalSpooler() : Element  = ElementRunner.run(raldanor(), CopyToLocalSpoolerAction())

    fun deleteRemoteData() : Element = ElementRunner.run(raldanor(), DeleteRemoteDataAction())

    fun listTemplates(): String = StringRunner.run(raldanor(), ListTemplatesAction())

    fun createCluster(): Element = ElementRunner.run(raldanor(), CreateClusterAction())

    fun updateCluster(): Element = ElementRunner.run(raldanor(), UpdateClusterAction())

    /**
     * clusterId is not checked here and reaches DeleteClusterAction unchanged.
     */
    fun deleteCluster(clusterId : String): Element = ElementRunner.run(raldanor(), DeleteClusterAction(clusterId))

    /**
     * clusterId and acl are both Strings and go to ShareClusterAction in that order, so the
     * compiler cannot catch them being swapped.
     */
    fun shareCluster(clusterId : String,acl: String): Element = ElementRunner.run(raldanor(), ShareClusterAction(clusterId,acl))

    fun listClustersToImport(): String = StringRunner.run(raldanor(), ListClustersToImportAction())

    /**
     * importCluster takes no parameters, unlike deleteCluster and shareCluster, so its action is
     * built with no arguments.
     */
    fun importCluster(): Element = ElementRunner.run(raldanor(), ImportClusterAction())

    /**
     * stopCluster, restoreCluster and startCluster all have the same shape: a single clusterId
     * passed unchanged to the action's constructor, and an Element result.
     */
    fun stopCluster(clusterId : String): Element = ElementRunner.run(raldanor(), StopClusterAction(clusterId))

    /**
     * The method name says State, but it runs UpdateAndGetClusterDataAction and returns its String
     * result. Outside callers use this method name, so renaming the method means changing them
     * too.
     */
    fun updateAndGetClusterState(): String = StringRunner.run(raldanor(), UpdateAndGetClusterDataAction())

    fun clusterInfo(): String = StringRunner.run(raldanor(), ClusterInfoAction())

    fun restoreCluster(clusterId : String): Element = ElementRunner.run(raldanor(), RestoreClusterAction(clusterId))

    fun startCluster(clusterId : String): Element = ElementRunner.run(raldanor(), StartClusterAction(clusterId))

    /**
     * renameCluster takes no parameters, unlike the single-cluster methods around it, so the only
     * thing this call passes on is the environment given to the runner.
     */
    fun renameCluster(): Element = ElementRunner.run(raldanor(), RenameClusterAction())

    /**
     * Importing, deleting and renaming a template return an Element, while templateInfo at the end
     * returns a String.
     */
    fun importTemplate(): Element = ElementRunner.run(raldanor(), ImportTemplateAction())

    fun deleteTemplate(): Element = ElementRunner.run(raldanor(), DeleteTemplateAction())

    fun renameTemplate(): Element = ElementRunner.run(raldanor(), RenameTemplateAction())

    fun templateInfo(): String = StringRunner.run(raldanor(), TemplateInfoAction())
}
