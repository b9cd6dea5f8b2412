/*
 * Records a running cluster in the cluster manager and answers with a success element. The cluster
 * id, label, type, scheduler and user mode come straight from the request. The connection settings
 * go in as one named option map.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Imports a running cluster that listClustersToImport offered (its name as cluster_id), labelled
 * cluster_name.
 */
class ImportClusterAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val clusterName = env.clusterName()
        // The option keys are the names the cluster manager reads the settings by. A value the
        // request lacks is passed on exactly as the environment returns it.
        env.clusterManager().importCluster(env.clusterId(), clusterName, env.clusterType(), env.scheduler(), env.userMode(),
            mapOf(
                "profileName" to env.profileName(),
                "region" to env.region(),
                "bucketArn" to env.bucketArn(),
                "ssmRoleArn" to env.ssmRoleArn(),
                "s3RoleArn" to env.s3RoleArn(),
                "pclusterRoleArn" to env.pclusterRoleArn()
            ))
        return success("Cluster $clusterName imported")
    }
}
