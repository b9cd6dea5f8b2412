package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.google.gson.Gson

/**
 * IAM session policies that narrow an assumed S3 role to some objects of one bucket.
 */
class S3SessionPoliciesProvider {

    /**
     * Allows writing objects below each path of the bucket.
     */
    fun createS3PutObjectSessionPolicy(bucketArn: String, vararg paths: String): String =
        policy(listOf("s3:PutObject"), paths.map { "$bucketArn/$it/*" })

    /**
     * Allows reading and deleting objects below each path of the bucket.
     */
    fun createS3GetDeleteObjectSessionPolicy(bucketArn: String, vararg paths: String): String =
        policy(listOf("s3:GetObject", "s3:DeleteObject"), paths.map { "$bucketArn/$it/*" })

    /**
     * Allows reading and deleting the one object of the bucket with that key.
     */
    fun createS3GetDeleteObjectSessionPolicy1(bucketArn: String, key: String): String =
        policy(listOf("s3:GetObject", "s3:DeleteObject"), listOf("$bucketArn/$key"))

    /**
     * Version is the IAM policy language version. Every policy has one Allow statement that lists
     * all the actions and resources.
     */
    private fun policy(actions: List<String>, resources: List<String>): String =
        Gson().toJson(
            mapOf(
                "Version" to "2012-10-17",
                "Statement" to listOf(mapOf("Effect" to "Allow", "Action" to actions, "Resource" to resources))
            )
        )
}
