/*
 * Asks the cluster manager which clusters of the given type and scheduler the profile, region and
 * role can reach but that are not imported. It marshals them as a cluster list.
 * ImportClusterAction later imports one of these ids.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

/**
 * The clusters of the account that are not imported yet, with their state.
 */
class ListClustersToImportAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        // The type, scheduler, profile, region and role come from the request. These are the same
        // values ImportClusterAction passes when one of them is imported.
        val clusters = env.clusterManager().listClustersToImport(env.clusterType(), env.scheduler(), env.profileName(),
            env.region(), env.pclusterRoleArn())
        return Utils.marshalToXml(ImportableClusters(clusters))
    }

    @XmlRootElement(name = "cluster-list", namespace = GRID_NAMESPACE)
    class ImportableClusters(clusters: Map<String, ClusterState> = mapOf()) {
        @field:XmlElement(name = "cluster", namespace = GRID_NAMESPACE)
        val clusters = clusters.map { ImportableCluster(it.key, it.value.name) }
    }

    /**
     * Both fields default to null so that JAXB has a no-argument constructor.
     */
    class ImportableCluster(@field:XmlAttribute val id: String? = null, @field:XmlAttribute val state: String? = null)
}
