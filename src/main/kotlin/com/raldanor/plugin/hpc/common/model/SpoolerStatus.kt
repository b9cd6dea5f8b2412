/*
 * Derives one spooler status for a set of applications and, when they are supplied, their jobs.
 * The from function checks application states first. Any ERROR gives Failed or
 * Processing_with_failed, any SUBMITTED or COMPLETED leads to job evaluation, and every other case
 * gives Waiting. evaluateJobs folds the job statuses left to right into a composite status that
 * starts at Unknown, and each status moves the composite along fixed transitions.
 */
package com.raldanor.plugin.hpc.common.model

import org.apache.avalon.framework.logger.Logger

enum class SpoolerStatus {
    Waiting,
    Processing,
    Processing_with_failed,
    Completed,
    Failed,
    Unknown;

    companion object {
        /**
         * An empty list leaves the result at Unknown. For example, [Pending, Done, Exit] moves the
         * composite from Unknown to Waiting, then to Processing, then to Processing_with_failed.
         */
        private fun evaluateJobs(log: Logger, jobStatuses: List<EfJobStatus>): SpoolerStatus {
            // Once the composite reaches Processing_with_failed it stays there, because no branch
            // moves it away from that value.
            var compositeStatus = Unknown
            for (jobStatus in jobStatuses) {
                when (jobStatus) {
                    EfJobStatus.Done -> when (compositeStatus) {
                        Unknown -> compositeStatus = Completed
                        Waiting -> compositeStatus = Processing
                        else -> Unit
                    }

                    EfJobStatus.Exit -> when (compositeStatus) {
                        Unknown, Completed -> compositeStatus = Failed
                        Waiting, Processing -> compositeStatus = Processing_with_failed
                        else -> Unit
                    }

                    EfJobStatus.Pending -> when (compositeStatus) {
                        Unknown -> compositeStatus = Waiting
                        Completed -> compositeStatus = Processing
                        Failed -> compositeStatus = Processing_with_failed
                        else -> Unit
                    }

                    EfJobStatus.Interrupted, EfJobStatus.Suspended, EfJobStatus.Running, EfJobStatus.Unknown ->
                        when (compositeStatus) {
                            Unknown, Waiting, Completed -> compositeStatus = Processing
                            Failed -> compositeStatus = Processing_with_failed
                            else -> Unit
                        }

                    // Zombie turns every composite except Processing_with_failed into
                    // Processing_with_failed.
                    EfJobStatus.Zombie -> when (compositeStatus) {
                        Unknown, Waiting, Completed, Failed -> compositeStatus = Processing_with_failed
                        Processing -> compositeStatus = Processing_with_failed
                        else -> Unit
                    }

                    // Expired follows the same transitions as Exit.
                    EfJobStatus.Expired -> when (compositeStatus) {
                        Unknown, Completed -> compositeStatus = Failed
                        Waiting, Processing -> compositeStatus = Processing_with_failed
                        else -> Unit
                    }

                    else -> Unit
                }
            }
            return compositeStatus
        }

        /**
         * Evaluate a SpoolerStatus from the the application stats and jobs (if parameter `jobStatuses` is present and not
         * empty).
         *
         * @param log the application log
         * @param applicationStates the application states
         * @param jobStatuses (optional) `null` or a non-`empty` list of the application jobs
         * @return the evaluated SpoolerStatus
         */
        fun from(
            log: Logger,
            applicationStates: List<ApplicationState>,
            jobStatuses: List<EfJobStatus>? = null
        ): SpoolerStatus {
            // ERROR takes precedence over the job statuses. For example, [ERROR, COMPLETED] gives
            // Failed, and [ERROR, PENDING] gives Processing_with_failed.
            val status = if (applicationStates.any { it == ApplicationState.ERROR }) {
                if (applicationStates.all { it == ApplicationState.ERROR || it == ApplicationState.COMPLETED })
                    Failed
                else
                    Processing_with_failed
            } else if (applicationStates.any { it == ApplicationState.SUBMITTED ||
                    it == ApplicationState.COMPLETED }
            ) {
                // When job statuses are null or empty, the result is Processing even if every
                // application is COMPLETED.
                if (jobStatuses.isNullOrEmpty())
                    Processing
                else
                    evaluateJobs(log, jobStatuses)
            } else {
                // An empty applicationStates list also ends here, because any on an empty list is
                // false.
                Waiting
            }
            return status
        }
    }
}
