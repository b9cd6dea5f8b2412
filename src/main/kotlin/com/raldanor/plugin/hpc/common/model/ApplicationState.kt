package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.HpcConfigOptions
import java.time.Duration

enum class ApplicationState {
    PREPARING,
    PENDING,
    PREPARING_REMOTE,
    WAITING_FOR_SUBMISSION,
    VALIDATING,
    SUBMITTING,
    /**
     * Only SUBMITTED, COMPLETED and ERROR are not killable; every earlier state is.
     */
    SUBMITTED {
        override fun killable(): Boolean =
            false
    },
    COMPLETED {
        override fun killable(): Boolean =
            false

        // Only COMPLETED and ERROR define a TTL, each from its own config option; every other
        // state returns null.
        override fun ttl(environment: Map<String, String>): Duration =
            HpcConfigOptions.HpcDurationConfigOptions.HPCC_COMPLETED_APPLICATION_TTL.value(environment)
    },
    ERROR {
        override fun killable(): Boolean =
            false

        override fun ttl(environment: Map<String, String>): Duration =
            HpcConfigOptions.HpcDurationConfigOptions.HPCC_FAILED_APPLICATION_TTL.value(environment)
    };

    /**
     * Tells whether the application is in a kill-able state.
     *
     * @returns True if the application is in a kill-able state.
     */
    open fun killable(): Boolean = true

    /**
     * Duration of the time to live (after that time the related resources are deleted to free up disk space).
     *
     * @param environment context environment that may contain overriding threshold configuration
     * @returns Duration of the time to live for an application in said state or `null` if undefined.
     */
    open fun ttl(environment: Map<String, String>): Duration? =
        null
}
