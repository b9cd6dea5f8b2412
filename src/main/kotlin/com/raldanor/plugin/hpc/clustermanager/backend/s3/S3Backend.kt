/*
 * Reads a text object from S3 and then deletes it, using a fresh client whose temporary
 * credentials are narrowed by a session policy for that bucket and key. client builds the S3Client
 * for the configured region from credentialsProvider, which hands the container, profile name,
 * region, role ARN and policy to TemporaryCredentialsProvider. readTextAndDelete is the only
 * public entry point and closes its client when it finishes.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.s3

import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.S3SessionPoliciesProvider
import com.raldanor.plugin.hpc.common.api.PluginContainer
import software.amazon.awssdk.arns.Arn
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest
import software.amazon.awssdk.services.s3.model.GetObjectRequest

class S3Backend(
    private val container: PluginContainer,
    private val connectionParams: S3ConnectionParams
) {
    private fun client(policy: String): S3Client {
        return S3Client.builder()
                .credentialsProvider(credentialsProvider(policy))
                .region(Region.of(connectionParams.region))
                .build()
    }

    private fun credentialsProvider(policy: String): TemporaryCredentialsProvider {
        return TemporaryCredentialsProvider(
            container, connectionParams.profileName, connectionParams.region,
            connectionParams.roleArn, policy
        )
    }

    fun readTextAndDelete(bucketArn: String, key: String): String? {
        // The return inside use leaves the method and still closes the client; if the get fails,
        // the exception ends the call before any delete, so the object stays in the bucket.
        client(S3SessionPoliciesProvider().createS3GetDeleteObjectSessionPolicy1(bucketArn, key)).
            use { s3Client ->
                val bucket = Arn.fromString(bucketArn).resourceAsString()
                // The bucket name is the resource part of the ARN, e.g. "arn:aws:s3:::my-bucket"
                // gives "my-bucket".
                val bs = s3Client.getObjectAsBytes(GetObjectRequest.builder().bucket(bucket).key(key).build()).asByteArray()
                // The bytes are decoded with the platform default charset.
                val s = String(bs)
                val log = container.log()
                val message = "Failed to delete S3 object $key from bucket $bucketArn"
                // A failed delete is only logged; the content read is still returned
                try {
                    s3Client.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(key).build())
                } catch (e: Exception) {
                    log.error(message, e)
                }
                return s
            }
    }
}
