/*
 * Wraps a non-null Quartz trigger and reads its key, times, priority and misfire policy through
 * it, with a persistence flag fixed at construction. The Quartz group name carries a "(SYSTEM)" or
 * "(USER)" prefix: getGroup strips it, isSystemTrigger tests it on the raw group, and getKey keeps
 * it. Equality and hashing both go through getKey, so two wrappers of the same Quartz key are
 * equal whatever their subclass.
 */
package com.raldanor.scheduler;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Date;

abstract class TriggerImpl implements Trigger
{
    private final org.quartz.Trigger trigger;
    
    private final boolean persistent;
    
    /**
     * Starts as FAIL and changes only through setOnDuplicateBehavior; this class only stores and
     * returns it.
     */
    private TriggerBuilder.OnDuplicateBehavior onDuplicateBehavior = TriggerBuilder.OnDuplicateBehavior.FAIL;

    protected org.quartz.Trigger getTrigger()
    {
        return this.trigger;
    }

    protected Log getLog()
    {
        return LogFactory.getLog(this.getClass());
    }

    protected TriggerImpl(org.quartz.Trigger trigger, boolean persistent)
    {
        // Rejecting null here lets every getter dereference the trigger without checking.
        if (trigger == null)
        {
            throw new IllegalArgumentException("trigger cannot be null");
        }
        this.trigger = trigger;
        this.persistent = persistent;
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.scheduler.Trigger#getId()
     */
    public String getId()
    {
        return this.trigger.getKey().getName();
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.scheduler.Trigger#getGroup()
     */
    public String getGroup()
    {
        String group = getActualGroup();
        // An unprefixed group is logged and returned whole rather than cut.
        if (!group.startsWith("(SYSTEM)") && !group.startsWith("(USER)"))
        {
            getLog().warn(
                    "The  group of the quartz "
                            + "trigger does not start with the expected prefix");
            return group;
        }
        // The startsWith check above ensures the first ")" ends the prefix, so "(USER)nightly"
        // gives "nightly".
        return group.substring(group.indexOf(")") + 1);
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.scheduler.Trigger#getDescription()
     */
    public String getDescription()
    {
        return this.trigger.getDescription();
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.scheduler.Trigger#getPriority()
     */
    public int getPriority()
    {
        return this.trigger.getPriority();
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.scheduler.Trigger#getStartTime()
     */
    public Date getStartTime()
    {
        return this.trigger.getStartTime();
    }

    public Date getEndTime()
    {
        return this.trigger.getEndTime();
    }

    public Date getPreviousFireTime()
    {
        return this.trigger.getPreviousFireTime();
    }

    public Date getNextFireTime()
    {
        return this.trigger.getNextFireTime();
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.scheduler.Trigger#getMisfireInstruction()
     */
    public MisfireIstruction getMisfireInstruction()
    {
        final int mi = this.trigger.getMisfireInstruction();
        switch (mi)
        {
            case org.quartz.Trigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY:
                return MisfireIstruction.IGNORE_MISFIRE_POLICY;
            case org.quartz.Trigger.MISFIRE_INSTRUCTION_SMART_POLICY:
                return MisfireIstruction.SMART_POLICY;
            // Any other Quartz code, such as a trigger-type-specific misfire constant, is reported
            // as SMART_POLICY after a warning.
            default:
                // we fallback to SMART_POLICY
                getLog().warn(
                        "Unknown misfire instruction <" + mi
                                + ">, falling back to SMART_POLICY.");
                return MisfireIstruction.SMART_POLICY;
        }
    }

    public boolean isSystemTrigger()
    {
        // Tests the raw Quartz group, because getGroup has already removed the prefix.
        return getActualGroup().startsWith("(SYSTEM)");
    }
    
    protected String getActualGroup() {
        return getTrigger().getKey().getGroup();
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.scheduler.Trigger#isPersistent()
     */
    public boolean isPersistent()
    {
        return this.persistent;
    }

    void setOnDuplicateBehavior(TriggerBuilder.OnDuplicateBehavior behavior)
    {
        this.onDuplicateBehavior = behavior;
    }

    TriggerBuilder.OnDuplicateBehavior getOnDuplicateBehavior()
    {
        return this.onDuplicateBehavior;
    }

    @Override
    public String toString()
    {
        // Uses the stripped group, so "(SYSTEM)a" and "(USER)a" with the same id print the same
        // text.
        return getGroup() + "." + getId();
    }

    String getKey()
    {
        // Keeps the prefix so that system and user triggers with equal names still get different
        // keys.
        return getActualGroup() + "." + getId();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof TriggerImpl))
        {
            return false;
        }
        TriggerImpl other = (TriggerImpl) obj;
        // Compares only the prefixed group and name, so hashCode below stays consistent with
        // equals.
        return getKey().equals(other.getKey());
    }

    @Override
    public int hashCode()
    {
        return getKey().hashCode();
    }
}
