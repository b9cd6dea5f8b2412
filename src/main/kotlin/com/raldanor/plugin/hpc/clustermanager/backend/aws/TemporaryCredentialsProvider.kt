/*
 * Resolves temporary AWS session credentials by assuming the given role through STS, with an
 * optional session policy. The STS client that makes the AssumeRole call is built once per
 * profile-and-region pair and kept in a map shared across instances. That client authenticates
 * with either the EC2 instance profile or a named local profile, depending on two environment
 * flags. Each resolveCredentials call builds a fresh assume-role provider, resolves once and
 * closes that provider; credentialsMap turns the result into environment-variable pairs.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcBooleanConfigOptions.EF_RUNNING_ON_EC2
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcBooleanConfigOptions.HPCC_USE_INSTANCE_PROFILE
import com.raldanor.plugin.hpc.common.api.PluginContainer

import java.io.Closeable

import kotlin.random.Random

import software.amazon.awssdk.auth.credentials.AwsCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest

class TemporaryCredentialsProvider(
    private val container: PluginContainer,
    private val profileName: String,
    private val region: String,
    private val roleArn: String,
    private val policy: String? = null
) : AwsCredentialsProvider {
    /**
     * Data-class equality makes two providers with the same profile and region share one cached
     * client; roleArn and policy are not part of the key.
     */
    data class CredentialsKey(private val profileName: String, private val region: String)

    companion object {
        /**
         * Entries are only ever added through computeIfAbsent, so each client stays cached for the
         * life of the class.
         */
        private val cache = mutableMapOf<CredentialsKey, StsClient>()
    }

    /**
     * The lambda runs only on a cache miss, so the credential source is fixed on first use per key
     * and later flag changes do not affect it; the session name is "ef-hpcc-" plus a number from 0
     * to 99999, e.g. ef-hpcc-4821.
     */
    override fun resolveCredentials(): AwsCredentials = StsAssumeRoleCredentialsProvider.builder()
        .stsClient(cachedStsClient { stsClient(assumeRoleCredentialsProvider()) })
        .refreshRequest(
            AssumeRoleRequest.builder()
                .roleSessionName("ef-hpcc-${Random.nextInt(0, 100000)}")
                .roleArn(roleArn)
                .policy(policy)
                .build()
        )
        .build()
        .use { it.resolveCredentials() }

    private fun cachedStsClient(f: (CredentialsKey) -> StsClient): StsClient =
        cache.computeIfAbsent(CredentialsKey(profileName, region), f)

    fun credentialsMap(): Map<String, String> = resolveCredentials().let { c ->
        c as AwsSessionCredentials // Only Session Credentials supported here.
        mapOf(
            "AWS_ACCESS_KEY_ID" to c.accessKeyId(),
            "AWS_SECRET_ACCESS_KEY" to c.secretAccessKey(),
            "AWS_SESSION_TOKEN" to c.sessionToken()
        )
    }

    private fun assumeRoleCredentialsProvider() = CloseableAwsCredentialsProvider(
        if (runningOnEC2() && useInstanceRole()) {
            container.log().debug("RunningOnEC2=${runningOnEC2()} && useInstanceRole=${useInstanceRole()}: ${
                """Using InstanceProfile identity to assume role and create session credentials"""
            }")
            instanceProfileCredentialsProvider()
        } else {
            container.log().debug("RunningOnEC2=${runningOnEC2()} && useInstanceRole=${useInstanceRole()}: ${
                """Using local AWS Profile to assume role and create session credentials."""
            }")
            profileCredentialsProvider()
        }
    )

    private fun stsClient(provider: CloseableAwsCredentialsProvider) = StsClient.builder()
        .credentialsProvider(provider)
        .region(Region.of(region))
        .build()

    /**
     * Makes any provider Closeable by delegating credential calls to p; close is a no-op unless p
     * is itself Closeable.
     */
    class CloseableAwsCredentialsProvider(val p: AwsCredentialsProvider) : AwsCredentialsProvider by p, Closeable {
        override fun close() {
            if (p is Closeable) {
                p.close()
            }
        }
    }

    /**
     * Both flags are re-read from the container environment on every call.
     */
    private fun useInstanceRole() = HPCC_USE_INSTANCE_PROFILE.value(container.environment())

    private fun runningOnEC2() = EF_RUNNING_ON_EC2.value(container.environment())

    private fun instanceProfileCredentialsProvider() = InstanceProfileCredentialsProvider.create()

    private fun profileCredentialsProvider() = ProfileCredentialsProvider.create(profileName)
}
