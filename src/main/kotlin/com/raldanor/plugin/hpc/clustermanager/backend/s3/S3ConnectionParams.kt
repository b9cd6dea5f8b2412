/*
 * Declares the four values needed to reach a cluster's bucket by assuming a role.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.s3

/**
 * How to reach the S3 bucket of a cluster: the role is assumed from the local profile in that
 * region.
 */
interface S3ConnectionParams {
    val profileName: String
    val region: String
    val bucketName: String
    val roleArn: String
}
