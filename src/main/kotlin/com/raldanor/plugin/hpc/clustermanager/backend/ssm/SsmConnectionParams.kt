/*
 * Declares the four values needed to send commands to one EC2 instance.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

/**
 * How to reach an EC2 instance through SSM: the role is assumed from the local profile in that
 * region.
 */
interface SsmConnectionParams {
    val profileName: String
    val region: String
    val instanceId: String
    val ssmRoleArn: String
}
