/*
 * Builds the XML fragment listing the actions a user can take on an HPC job. execute resolves the
 * cluster and job ids from the environment, asks the cluster manager for the job's or
 * application's actions, and maps each one by name to an ActionRenderer constant. That constant
 * renders a JobActionItem. Each item is marshalled on its own through Utils and the results are
 * concatenated. The renderer picks how an action runs: a service call, a URI to open, or a
 * JavaScript call. The JAXB annotations on JobActionItem and its nested classes fix the element
 * and attribute names. escapeJavaScriptString protects values placed inside generated JavaScript
 * string literals.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import kotlin.jvm.JvmStatic

class ListJobActionsAction : Action<String> {


    /**
     * Both ids come from the environment on every call, and no state is kept between calls.
     */
    override fun execute(env: HpcEnvironment): String {
        val jobId = env.jobId()
        // A blank cluster id falls back to the first stored cluster. If there is none, the result
        // is an empty list and the returned string is "".
        val clusterId = env.clusterId().ifBlank { retrieveFirstClusterId(env.storage()) }
        val actionItems = if (clusterId != null) actionItems(env,clusterId, jobId) else listOf()
        return joinToString(actionItems)
    }

    /**
     * Items are concatenated with no separator or wrapping root element. An empty list yields "".
     */
    private fun joinToString(actionItems: List<JobActionItem>): String =
            actionItems.joinToString("") { it.marshalToXml() }

    private fun actionItems(env: HpcEnvironment,clusterId: String, jobId: String): List<JobActionItem> {
        val clusterManager = env.clusterManager()
        return if (jobId.startsWith("app://")) {
            val applicationName = jobId.removePrefix("app://")
            clusterManager.listApplicationActions(applicationName).map { applicationAction ->
                actionRenderer( applicationAction ).render(clusterId, jobId, env.efRootContext() )
            }
        } else {
            clusterManager.listJobActions(clusterId, jobId).map { jobAction ->
                actionRenderer( jobAction ).render(clusterId, jobId, env.efRootContext())
            }
        }
    }

    /**
     * The lookup uses the constant name, such as "VIEW_DETAILS", not the id "details".
     */
    private fun actionRenderer(jobAction: JobAction): ActionRenderer {
        // valueOf throws IllegalArgumentException when the action's name matches no constant here.
        return ActionRenderer.valueOf(jobAction.name)
    }

    /**
     * By default actionName is the capitalized id, so "kill" shows as "Kill".
     */
    enum class ActionRenderer(
            private val id: String,
            private val iconPrefix: (efRootContext:String) -> String = {efRootContext -> "/$efRootContext/third-party/fugue-icons/icons"},
            private val icon: String,
            private val actionName: String = id.capitalize() ,
            private val sdf: (efRootContext:String,actionType:String) -> String = { efRootContext, actionType ->
                "/$efRootContext/hpc/lib/xml/grid.hpc.${actionType}.actions.xml" },
            private val uriPrefix: String = "//grid.hpc.job.actions",
            private val uri: String = "job.action",
            private val confirmation: String = "",
            private val javascriptActionParameters: (parameterList: List<String>) -> String = { parameterList ->
                parameterList.joinToString(", ", "(", ");") { param ->
                    "'${escapeJavaScriptString(param)}'"
                }
            },
            private val javascriptAction: String? = null,
            private val isUriToOpen:Boolean = false
            ) {

        // Each constant overrides only what differs from the constructor defaults. KILL, HOLD and
        // RELEASE call the service, and only KILL asks for confirmation. OUTPUT and HISTORY call
        // JavaScript, and VIEW_DETAILS opens a URI.
        KILL(
                "kill",
                icon = "cross-circle.png",
                confirmation = "Do you really want to kill the selected job?"
        ),
        HOLD(
                "hold",
                icon = "control-pause.png"
        ),
        OUTPUT(
                "output",
                icon = "monitor.png",
                actionName = "Display Output",
                javascriptAction = "hyHpc.getActionDialog"
        ),
        RELEASE(
                "release",
                icon = "control.png"
        ),
        HISTORY(
                "history",
                icon = "clock-history.png",
                actionName = "Display History",
                javascriptAction = "hyHpc.getActionDialog"
        ),
        VIEW_DETAILS(
                "details",
                uriPrefix = "//com.raldanor.grid",
                uri = "job.info",
                icon = "application-detail.png",
                actionName = "View Details",
                isUriToOpen = true
        ),
        NO_ACTION(
                "no_action",
                icon = "",
                actionName = "No Action"
        );

        // The three optional parts are computed independently. For the constants declared here, at
        // most one is non-null, because none has both a JavaScript action and a URI to open.
        fun render(clusterId: String, jobId: String, efRootContext: String): JobActionItem {

            // With root context "raldanor", KILL gives
            // /raldanor/third-party/fugue-icons/icons/cross-circle.png. The empty icon of
            // NO_ACTION leaves the path ending in "/".
            val icon = "${iconPrefix(efRootContext)}/${icon}"
            // Only plain actions invoke a service. Actions with JavaScript or a URI to open, and
            // NO_ACTION, get no invoke-service element, so NO_ACTION renders just id, icon and
            // name.
            val efServiceAction = if ( javascriptAction == null && !isUriToOpen && (id != "no_action") ) {
                // With root context "raldanor" the sdf is
                // /raldanor/hpc/lib/xml/grid.hpc.job.actions.xml and the uri is
                // //grid.hpc.job.actions/job.action by default.
                JobActionItem.EfServiceAction(
                        sdf = sdf(efRootContext, "job"),
                        uri = "$uriPrefix/$uri",
                        confirmation = confirmation,
                        clusterId = EfActionParam(
                                value = clusterId,
                                attributeId = "cluster_id"
                        ),
                        jobId = EfActionParam(
                                value = jobId,
                                attributeId = "job_id"
                        ),
                        actionName = EfActionParam(
                                value = id,
                                attributeId = "action_name"
                        )
                )
            } else {
                null
            }

            // The open action uses the param ids "jobid" and "cluster" instead of "job_id" and
            // "cluster_id", and a fixed grid value of "hpc".
            val efOpenAction = if ( isUriToOpen ) {
                // The uri is uriPrefix and uri joined by "/". For VIEW_DETAILS the uri part is
                // "job.info" under its own prefix, not the default job-actions prefix.
                JobActionItem.EfOpenAction(
                    uri = "$uriPrefix/$uri",
                    jobId = EfActionParam(
                        value = jobId,
                        attributeId = "jobid"
                    ),
                    grid = EfActionParam(
                        value = "hpc",
                        attributeId = "grid"
                    ),
                    clusterId = EfActionParam(
                        value = clusterId,
                        attributeId = "cluster"
                    )

                )
            } else {
                null
            }


            // This shadows the property. For OUTPUT with cluster "c1" and job "42" it gives
            // hyHpc.getActionDialog('c1', '42', 'output');
            val javascriptAction = if ( javascriptAction != null ) {
                "$javascriptAction${javascriptActionParameters(listOf(clusterId, jobId,id))}"
            } else {
                null
            }
            // JAXB leaves out element fields that are null when marshalling, so only the part
            // chosen above appears in the XML.
            return JobActionItem(
                    id = id,
                    icon = icon,
                    name = actionName,
                    efOpenAction = efOpenAction,
                    efServiceAction = efServiceAction,
                    javascriptAction = javascriptAction
            )
        }

    }


    @XmlRootElement(name = "item-action", namespace = "http://www.raldanor.com/2000/RaldaNor")
    @XmlType( factoryMethod = "createInstanceJAXB")
    class JobActionItem(

            @XmlAttribute private val id: String,
            @XmlAttribute private val icon: String,
            @field:XmlElement( namespace = "http://www.raldanor.com/2000/RaldaNor" ) private val name: String,
            @field:XmlElement( name = "open", namespace = "http://www.raldanor.com/2009/efactions") private val efOpenAction: EfOpenAction?,
            @field:XmlElement( name = "invoke-service", namespace = "http://www.raldanor.com/2009/efactions") private val efServiceAction: EfServiceAction?,
            @field:XmlElement( name = "invoke-javascript", namespace = "http://www.raldanor.com/2009/efactions") private val javascriptAction: String?


    ) {

        companion object {
            // JAXB factory method; only marshalling is supported
            @JvmStatic @JvmName("createInstanceJAXB")
            private fun __createInstanceJAXB(): JobActionItem? {
                TODO("implement it if you need unmarshalling")
            }
        }


        /**
         * Each of the three parameters marshals as an element named param. They are told apart
         * only by the id attribute that EfActionParam adds: cluster_id, job_id or action_name.
         */
        data class EfServiceAction(
                @XmlAttribute val sdf: String,
                @XmlAttribute val uri: String,
                @XmlAttribute val confirmation: String,
                @field:XmlElement( name = "param", namespace = "http://www.raldanor.com/2009/efactions" ) val clusterId: EfActionParam,
                @field:XmlElement( name = "param", namespace = "http://www.raldanor.com/2009/efactions" ) val jobId: EfActionParam,
                @field:XmlElement( name = "param", namespace = "http://www.raldanor.com/2009/efactions" ) val actionName: EfActionParam
        )

        /**
         * These parameters are also all named param, told apart by the ids jobid, grid and
         * cluster.
         */
        data class EfOpenAction(
            @XmlAttribute val uri: String,
            @field:XmlElement( name = "param", namespace = "http://www.raldanor.com/2009/efactions" ) val jobId: EfActionParam,
            @field:XmlElement( name = "param", namespace = "http://www.raldanor.com/2009/efactions" ) val grid: EfActionParam,
            @field:XmlElement( name = "param", namespace = "http://www.raldanor.com/2009/efactions" ) val clusterId: EfActionParam
        )

        /**
         * Each item becomes a complete document of its own. Concatenating them in execute
         * therefore gives sibling item-action elements with no common parent.
         */
        fun marshalToXml(): String {
            return Utils.marshalToXml(this)
        }
    }

    /**
     * value becomes the element's text content, and attributeId supplies the id attribute through
     * the property below.
     */
    data class EfActionParam(
            @XmlValue private val value: String,
            private val attributeId: String
    ) {
        /**
         * Exposes attributeId as the id attribute, so a param marshals as its value with
         * id="cluster_id" and similar.
         */
        @XmlAttribute private val id = attributeId
    }



}

private fun escapeJavaScriptString(value: String): String {
    // The output is at least as long as the input, so its length makes a sensible starting
    // capacity.
    val sb = StringBuilder(value.length)
    for (c in value) {
        when {
            c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' ||
                    c == '\u2028' || c == '\u2029' || c < ' ' ->
                sb.append(String.format("\\u%04x", c - '\u0000'))
            else -> sb.append(c)
        }
    }
    // An empty input returns an empty string.
    return sb.toString()
}
