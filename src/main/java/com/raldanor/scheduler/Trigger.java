package com.raldanor.scheduler;

import java.util.Date;

/**
 * Scheduler-independent view of a trigger. Group and id together form the job key.
 */
public interface Trigger {

    /*
     * Groups management
     */
    static final String OLD_GROUP_PREFIX   = "[";
    /**
     * "(SYSTEM)" and "(USER)" are the words SYSTEM and USER wrapped in GROUP_PREFIX and
     * GROUP_SUFFIX.
     */
    static final String GROUP_PREFIX       = "(";
    static final String GROUP_SUFFIX       = ")";
    static final String SYSTEM_GROUP_PREFIX= "(SYSTEM)";
    static final String USER_GROUP_PREFIX  = "(USER)";


    /**
     * Get the primary key for the <code>Trigger</code>.
     */
    public String getId();

    /**
     * The group this <code>Trigger</code> is assigned to.
     */
    public String getGroup();

    /**
     * Returns the user-supplied description
     * of this <code>Trigger</code>.
     */
    public String getDescription();

    public int getPriority() ;
    /*
     * Other properties
     */
    /**
     * <p>
     * Get the time at which the <code>Trigger</code> should occur.
     * </p>
     */
    public Date getStartTime();

    /**
     * <p>
     * Get the time at which the <code>Trigger</code> should quit
     * repeating - even if repeat count isn't reached yet.
     * </p>
     */
    public Date getEndTime();

    public Date getPreviousFireTime();

    public Date getNextFireTime();

    /**
     * The instruction hint for handling misfire situations for this
     * <code>Trigger</code>.
     */
    public MisfireIstruction getMisfireInstruction() ;

    public boolean isPersistent() ;



    /**
     * Policy chosen when a trigger's fire time was missed; getMisfireInstruction returns one of
     * these.
     */
    public static enum MisfireIstruction {

        SMART_POLICY,
        IGNORE_MISFIRE_POLICY ,
        FIRE_NOW,
        RESCHEDULE_NEXT_WITH_EXISTING_COUNT ,
        RESCHEDULE_NEXT_WITH_REMAINING_COUNT,
        RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT,
        RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT,
        DO_NOTHING ,
        FIRE_ONCE_NOW
     };
}
