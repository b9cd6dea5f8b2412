package com.raldanor.scheduler;

/**
 * Cron-aware trigger to use during job scheduling
 */
class CronTriggerImpl extends TriggerImpl implements CronTrigger {


    /**
     * Constructor is package-private, since <code>Trigger</code>
     * objects should be built using <code>TriggerBuilder</code>.
     *
     * @see TriggerBuilder for constructing CronTrigger instances.
     */
    CronTriggerImpl(org.quartz.CronTrigger trigger, boolean persistent) {
        super(trigger, persistent);
    }

    @Override
    public String getCronExpression() {
        // The cast relies on getTrigger() returning the org.quartz.CronTrigger given to the
        // constructor.
        org.quartz.CronTrigger trigger = (org.quartz.CronTrigger) getTrigger();
        return trigger.getCronExpression();
    }

    @Override
    public String getExpressionSummary() {
        org.quartz.CronTrigger trigger = (org.quartz.CronTrigger) getTrigger();
        return trigger.getExpressionSummary();
    }

    /**
     * Only the two cron-specific Quartz misfire codes are mapped here. Every other code is
     * resolved by TriggerImpl.
     */
    @Override
    public MisfireIstruction getMisfireInstruction() {
        int mi = getTrigger().getMisfireInstruction();
        switch(mi) {
        case org.quartz.CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING:
            // DO NOT FIRE NOW && DO NOT REPEAT
            // misfire policy for cron triggered scheduling
            return MisfireIstruction.DO_NOTHING;

        case org.quartz.CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW:
            // fire once immediately
            return MisfireIstruction.FIRE_ONCE_NOW;

        default:
            return super.getMisfireInstruction();
        }
    }

}
