/*
 * Reads typed plug-in settings from an environment map; the name of each enum entry is the key it
 * looks up. A value present in the map always wins. Otherwise each kind applies its own default
 * rule, and a string option without a default throws.
 */
package com.raldanor.plugin.hpc.common

import com.raldanor.util.FileSystem
import com.raldanor.util.TTL
import com.raldanor.util.isTrue
import java.time.Duration

/**
 * Settings of the plug-in, read by name from the environment, with a default when absent.
 */
interface HpcConfigOptions<T> {

    fun value(env: Map<String, String>): T

    enum class HpcStringConfigOptions(private val default: ((Map<String, String>) -> String)? = null) :
        HpcConfigOptions<String> {
        /** Defaults to the EF temporary directory (ef.tmp.dir, else EF_ROOT/tmp, else java.io.tmpdir). */
        EF_TEMP_ROOT({ FileSystem.efTmpDir(it["EF_ROOT"].orEmpty(), it["ef.tmp.dir"]).path }),
        /**
         * This entry and the others here with no default throw when they are unset.
         */
        HPCC_AWS_BUCKET_ARN,
        HPCC_AWS_PROFILE_NAME({ "default" }),
        HPCC_AWS_REGION,
        HPCC_PCLUSTER_ROLE_ARN,
        HPCC_S3_ROLE_ARN,
        /** Slurm commands of a ParallelCluster head node live in /opt/slurm/bin. */
        HPCC_SLURM_BIN_PATH({ "/opt/slurm/bin" }),
        HPCC_SSM_ROLE_ARN;

        /**
         * An option without a default must be set, otherwise IllegalArgumentException is thrown.
         */
        override fun value(env: Map<String, String>): String =
            env[name] ?: requireNotNull(default) { "$name must be set" }.invoke(env)
    }

    enum class HpcBooleanConfigOptions : HpcConfigOptions<Boolean> {
        EF_RUNNING_ON_EC2,
        HPCC_USE_INSTANCE_PROFILE;

        /** "true", "yes" and "on" are true; anything else, or no value, is false. */
        override fun value(env: Map<String, String>): Boolean = env[name].isTrue()
    }

    /**
     * Durations are written in the TTL notation of the portal, e.g. "1d", "2h30m" or "forever".
     */
    enum class HpcDurationConfigOptions(private val default: String) : HpcConfigOptions<Duration> {
        HPCC_COMPLETED_APPLICATION_TTL("1d"),
        HPCC_FAILED_APPLICATION_TTL("1d"),
        HPCC_DELETED_CLUSTER_TTL("1h"),
        HPCC_REFRESH_JOB_TTL("5m");

        /**
         * When TTL.getTime gives null for the set value, the default text is read instead; the
         * defaults must parse, or !! throws.
         */
        override fun value(env: Map<String, String>): Duration =
            Duration.ofMillis(TTL.getTime(env[name]) ?: TTL.getTime(default)!!)
    }

    enum class HpcIntConfigOptions(private val default: Int) : HpcConfigOptions<Int> {
        /** SSM keeps at most 24000 characters of a command's standard output. */
        HPCC_SSM_OUTPUT_MAX_LENGTH(24000);

        /**
         * A set value that is not an integer throws NumberFormatException instead of falling back
         * to the default.
         */
        override fun value(env: Map<String, String>): Int = env[name]?.toInt() ?: default
    }
}
