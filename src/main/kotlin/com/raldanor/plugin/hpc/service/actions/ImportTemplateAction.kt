/*
 * Stores a new template, built from the request, through the cluster manager. The fixed options
 * (type, profile, role and bucket settings, region and the template text as config) are merged
 * with the request's hpc properties. The template is keyed by a freshly generated id.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import java.util.UUID
import org.w3c.dom.Element

/**
 * Adds a template under a new id. Its options are those a ParallelCluster template needs, the
 * config being the template text, plus the hpc_ prefixed request options (e.g. hpc_backend).
 */
class ImportTemplateAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val templateName = env.templateName()
        val options = mapOf(
            "type" to env.templateType(),
            "profileName" to env.profileName(),
            "bucketArn" to env.bucketArn(),
            "ssmRoleArn" to env.ssmRoleArn(),
            "s3RoleArn" to env.s3RoleArn(),
            "pclusterRoleArn" to env.pclusterRoleArn(),
            "config" to env.templateText(),
            "region" to env.region()
        ) + env.hpcProperties()
        // The id is random each time, so importing the same name twice gives two templates.
        env.clusterManager().addClusterTemplate(TemplateData(UUID.randomUUID().toString(), templateName, options))
        return success("Template $templateName imported")
    }
}
