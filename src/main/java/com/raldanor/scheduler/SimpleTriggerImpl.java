/*
 * Wraps a Quartz simple trigger and turns its repeat count, millisecond interval and
 * simple-trigger misfire codes into the values this package's SimpleTrigger exposes, leaving other
 * cases to TriggerImpl.
 */
package com.raldanor.scheduler;

/**
 * Simple trigger backed by a Quartz simple trigger.
 * 
 */
class SimpleTriggerImpl extends TriggerImpl implements SimpleTrigger {
	
	/**
	 * @param trigger
	 */
	SimpleTriggerImpl(org.quartz.SimpleTrigger trigger, boolean persistent) {
		super(trigger, persistent);
	}

	/**
	 * @return Returns the repeatCount.
	 */
	public int getRepeatCount() {
		org.quartz.SimpleTrigger trigger = (org.quartz.SimpleTrigger) getTrigger();
		int c = trigger.getRepeatCount();
		// Negative counts pass through unchanged, so -1 still equals REPEAT_INDEFINITELY;
		// otherwise one is added, e.g. a Quartz count of 2 gives 3.
		return c < 0 ? c : c + 1;
	}

	/**
	 * @return Returns the interval between an execution and the next one in
	 *         seconds.
	 */
	public int getRepeatInterval() {
		org.quartz.SimpleTrigger trigger = (org.quartz.SimpleTrigger) getTrigger();
		// Quartz stores the interval in milliseconds; integer division truncates, e.g. 1500 ms
		// gives 1 second.
		return (int) (trigger.getRepeatInterval() / 1000);
	}

	@Override
	public MisfireIstruction getMisfireInstruction() {
		final int mi = getTrigger().getMisfireInstruction();
		switch (mi) {
			case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW:
				return MisfireIstruction.FIRE_NOW;
			case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT:
				return MisfireIstruction.RESCHEDULE_NEXT_WITH_EXISTING_COUNT;
			case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT:
				return MisfireIstruction.RESCHEDULE_NEXT_WITH_REMAINING_COUNT;
			case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT:
				return MisfireIstruction.RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT;
			case org.quartz.SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT:
				return MisfireIstruction.RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT;
			// Codes not specific to simple triggers fall back to the superclass mapping.
			default:
				return super.getMisfireInstruction();
		}
	}
}
