package com.raldanor.scheduler;

/**
 * This interface adds to the superclass Trigger only the meaningful operations
 * on simple triggers.
 * 
 */
public interface SimpleTrigger extends Trigger {

	/**
	 * Returned by getRepeatCount for triggers that repeat with no end.
	 */
	public final static int REPEAT_INDEFINITELY = -1;

	/**
	 * @return Returns the repeatCount.
	 */
	public int getRepeatCount();

	/**
	 * @return Returns the interval between an execution and the next one in
	 *         seconds.
	 */
	public int getRepeatInterval();

}
