package com.raldanor.scheduler;

/**
 * Interface that allows to build cron-oriented scheduling triggers.
 *
 * @see TriggerBuilder for constructing Trigger instances.
 */
public interface CronTrigger extends Trigger {

    /**
     * Get the <code>CronExpression</code> string for this <code>CronTrigger</code>.
     *
     * @return a string representation of the CronExpression
     */
    String getCronExpression();

    /**
     * Returns the summary of the <code>CronExpression</code> of
     * this <code>CronTrigger</code>.
     *
     * @return The summary of the <code>CronExpression</code>
     */
    String getExpressionSummary();

}
