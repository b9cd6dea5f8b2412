package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * This class represents a flow returned by the Web Service
 */
public class Flow implements Serializable {
	/*
	 * Constants
	 */

	/* flow statuses */
	static final int UNKNOWN = 0;

	/**
	 * These values are the codes returned by RaldaNorWS.getFlowStatus: 0 unknown, 1 completed, 2
	 * in-error, 3 running, 4 pending, 5 waiting, 6 suspended.
	 */
	static final int DONE = 1;

	static final int EXIT = 2;

	static final int RUN = 3;

	static final int PENDING = 4;

	static final int WAIT = 5;

	static final int SUSPENDED = 6;

	/* status strings */
	private static final String DONE_STR = "DONE";

	private static final String EXIT_STR = "EXIT";

	private static final String RUN_STR = "RUN";

	private static final String PEND_STR = "PEND";

	private static final String WAIT_STR = "WAIT";

	private static final String SUSP_STR = "SUSP";

	private String id;

	private String name;

	private long creationTime;

	private long expirationTime;

	/*
	 * Constructors
	 */

	public Flow() {
		// Id and name start empty, not null. Both times stay 0.
		setId("");
		setName("");
	}

	Flow(final String flowID, final String name, final long creationTime,
			final long expirationTime) {
		this.creationTime = creationTime;
		this.expirationTime = expirationTime;
		this.id = flowID;
		this.name = name;
	}

	/*
	 * Getters/Setters
	 */
	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(final long creationTime) {
		this.creationTime = creationTime;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(final long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Utility static method: maps the given statuses to a single flow status.
	 * An EXIT status wins over all others, then RUN, SUSP, WAIT, PEND and
	 * DONE in this order.
	 * 
	 * @param statusProperty
	 *            the array of statuses
	 * @return the flow status computed
	 */
	static int asFlowStatus(final String[] statusProperty) {
		// A null or empty status array gives UNKNOWN.
		if (statusProperty == null || statusProperty.length == 0) {
			return UNKNOWN;
		}
		boolean run = false;
		boolean susp = false;
		boolean pend = false;
		boolean done = false;
		boolean wait = false;
		for (final String status : statusProperty) {
			// EXIT returns at once, whatever the remaining statuses are.
			if (EXIT_STR.equalsIgnoreCase(status)) {
				return EXIT;
			}
			if (DONE_STR.equalsIgnoreCase(status)) {
				done = true;
			}
			// Once RUN is seen, later PEND, SUSP and WAIT statuses are not recorded. RUN wins over
			// them anyway.
			if (!run && RUN_STR.equalsIgnoreCase(status)) {
				run = true;
			}
			if (!run && PEND_STR.equalsIgnoreCase(status)) {
				pend = true;
			}
			// Unlike the other checks, this is a case-sensitive substring match: any status
			// containing "SUSP" counts.
			if (!run && status.indexOf(SUSP_STR) >= 0) {
				susp = true;
			}
			if (!run && WAIT_STR.equalsIgnoreCase(status)) {
				wait = true;
			}
		}
		// Examples: {"DONE","PEND"} gives PENDING, {"RUN","SUSP"} gives RUN, and
		// {"DONE","RUN","EXIT"} gives EXIT.
		if (run) {
			return RUN;
		} else if (susp) {
			return SUSPENDED;
		} else if (wait) {
			return WAIT;
		} else if (pend) {
			return PENDING;
		} else if (done) {
			return DONE;
		}
		// all other cases
		return UNKNOWN;
	}
}
