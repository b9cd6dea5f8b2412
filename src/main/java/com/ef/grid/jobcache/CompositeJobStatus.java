/*
 * Each constant carries a flag telling whether it is final; Exit and Done are the only final ones,
 * and the other four can still change.
 */
package com.ef.grid.jobcache;

/**
 * One status standing for a set of jobs (a job array, the jobs of a spooler). Its name is what the
 * spooler metadata EF_SPOOLER_STATUS holds.
 */
public enum CompositeJobStatus {
	Running(false),
	Pending(false),
	Suspended(false),
	Unknown(false),
	Exit(true),
	Done(true);

	private final boolean finalStatus;

	CompositeJobStatus(boolean finalStatus) {
		this.finalStatus = finalStatus;
	}

	/**
	 * @return true when no job of the set can change any more
	 */
	public boolean isFinalStatus() {
		return finalStatus;
	}
}
