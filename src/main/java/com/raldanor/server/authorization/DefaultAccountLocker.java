package com.raldanor.server.authorization;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.AccountDataStructureProvider;
import com.google.common.collect.EvictingQueue;
import com.hazelcast.core.IMap;

import java.util.concurrent.TimeUnit;

/**
 * Locks an account after the configured number of failed logins within 60 seconds. State lives in
 * a shared IMap whose per-entry expiry ends both the lock and the failure history.
 */
public class DefaultAccountLocker implements AccountLocker {

	/** Property: number of login trials to tolerate before lock out */
	private static final String EF_LOCKOUT_AFTER_TRIALS_PROP = "ef.account.lockout.after.trials";
	/** Property: lockout time in minutes for an end-user account */
	private static final String EF_LOCKOUT_TIME_USERS_PROP = "ef.account.lockout.time.users";
	/** Property: lockout time in minutes for an admin account */
	private static final String EF_LOCKOUT_TIME_ADMINS_PROP = "ef.account.lockout.time.admins";
	/** Default: number of login trials to tolerate before lock out */
	private static final int DEFAULT_LOCKOUT_AFTER_TRIALS = 6;
	/** Default: lockout time in minutes for an end-user account */
	private static final int DEFAULT_LOCKOUT_TIME_USERS = 30;
	/** Default: lockout time in minutes for an admin account */
	private static final int DEFAULT_LOCKOUT_TIME_ADMINS = 30;

	/* Period of time (in milliseconds) used to count successive failed login attempts */
	private static final long TRIALS_PERIOD_MS = TimeUnit.SECONDS.toMillis(60L);

	/* Failed login timestamps per account */
	private final IMap<String, EvictingQueue<Long>> failedLoginsMap;


	/**
	 * Builds a new instance of a {@link DefaultAccountLocker}.
	 * 
	 * @param accountDsp the account data structure provider
	 */
	public DefaultAccountLocker(final AccountDataStructureProvider accountDsp) {
		this.failedLoginsMap = accountDsp.getFailedLogins();
	}


	@Override
	public boolean isLocked(final String username) {
		return this.isLocked(this.failedLoginsMap.get(username), this.getLockoutTime(username));
	}

	/**
	 * Returns true iff the failed logins queue has reached its maximum capacity
	 * and a lockout time is set.
	 * 
	 * @param queue a queue of failed logins
	 * @param lockoutTime lockout time in milliseconds
	 * @return true iff the failed logins queue has reached its maximum capacity and a lockout time is set
	 */
	private boolean isLocked(final EvictingQueue<Long> queue, final long lockoutTime) {

		// Locked means the queue is full. A full queue is stored only with the lockout expiry. A
		// lockout time of 0 or less never locks.
		if (queue != null && queue.remainingCapacity() == 0 && lockoutTime > 0) {
			return true;
		}

		return false;
	}

	@Override
	public void recordFailedLogin(final String username) {

		if(Utils.isVoid(username))
			return;

		final long currentTimestamp = System.currentTimeMillis();

		try {
			final long lockoutTime = this.getLockoutTime(username);
			boolean alreadyLocked = false;
			boolean accountLocked = false;

			// Per-username map lock with a 20-second wait. On timeout the failure is not recorded.
			if (this.failedLoginsMap.tryLock(username, 20L, TimeUnit.SECONDS)) {
				try {
					final EvictingQueue<Long> queue = this.getQueue(username);

					alreadyLocked = this.isLocked(queue, lockoutTime);

					if (!alreadyLocked) {

						// Add login fail timestamp to the queue
						queue.add(currentTimestamp);

						/* If failed logins have reached the maximum number of trials and have occurred
						 * within a shorter time than the leniency time window, then lock the account
						 * and set an expiration time.
						 */
						final long oldestTimestamp = queue.peek();
						// With 6 trials, failures at 0 s and 50 s fill the queue within 60 s, so
						// the entry is stored for 30 minutes and the account is locked. If the
						// oldest failure is older than 60 s, it is polled and the count continues.
						if (queue.remainingCapacity() == 0 &&
								currentTimestamp - oldestTimestamp <= TRIALS_PERIOD_MS && lockoutTime > 0) {
							this.failedLoginsMap.set(username, queue, lockoutTime, TimeUnit.MILLISECONDS);
							accountLocked = true;
						} 
						// Otherwise:
						// - possibly remove older entry from the queue, and 
						// - restart the clock
						else {
							if (queue.remainingCapacity() == 0) {
								queue.poll();
							}
							// The expiry restarts on every failure, so the history is dropped
							// after 60 seconds without a failure.
							this.failedLoginsMap.set(username, queue, TRIALS_PERIOD_MS, TimeUnit.MILLISECONDS);
						}
					}

				} 
				finally {
					this.failedLoginsMap.unlock(username);
				}
			} 
			else {
				this.getLog().error(String.format("Couldn't acquire lock for account (%s), timeout (%d) seconds", username, 20));
			}

			if (!alreadyLocked) {
				if (accountLocked) {
					this.getLog().error(String.format("Account for user (%s) has been locked for (%d) minutes", username, TimeUnit.MILLISECONDS.toMinutes(lockoutTime)));
				}
				else {
					this.getLog().info(String.format("Record failed login for user (%s), timestamp (%d) ms", username, currentTimestamp));
				}
			}

		} 
		catch (InterruptedException e) {
			this.getLog().warn("Current thread has been interrupted");
		}
	}

	@Override
	public void resetFailedLogins(final String username) {

		if(Utils.isVoid(username))
			return;

		this.failedLoginsMap.delete(username);

		this.getLog().debug(String.format("Resetting failed account logins for user (%s)", username));
	}

	/**
	 * Returns a lockout time in milliseconds, which depends on whether the given
	 * username corresponds to an admin account or not.
	 * 
	 * @param username the name of an account
	 * @return the lockout time in milliseconds
	 */
	private long getLockoutTime(final String username) {

		final int lockoutTimeMin;
		// Admin accounts and end-user accounts have separate lockout times
		if (AuthorizationChecks.checkAuthorization(username, "admin-only", "read")) {
			lockoutTimeMin = this.getLockoutTimeAdmins();
		}
		else {
			lockoutTimeMin = this.getLockoutTimeUsers();
		}

		return TimeUnit.MINUTES.toMillis(lockoutTimeMin);
	}

	/**
	 * Returns the queue of failed logins for the given account.
	 * 
	 * @param username the name of an account
	 * @return the queue of failed logins for the given account
	 */
	private EvictingQueue<Long> getQueue(final String username) {

		final EvictingQueue<Long> queue = this.failedLoginsMap.get(username);

		// A new queue takes its capacity from the current property. Existing queues keep the
		// capacity they were created with.
		return queue != null ? queue : EvictingQueue.<Long> create(this.getLockoutTrials());
	}

	/**
	 * Returns the number of login trials to tolerate before lock out.
	 * 
	 * @return the number of login trials to tolerate before lock out
	 */
	private int getLockoutTrials() {
		return this.getIntProperty(EF_LOCKOUT_AFTER_TRIALS_PROP, DEFAULT_LOCKOUT_AFTER_TRIALS);
	}

	/**
	 * Returns the lockout time in minutes for an end-user account.
	 * 
	 * @return the lockout time in minutes for an end-user account
	 */
	private int getLockoutTimeUsers() {
		return this.getIntProperty(EF_LOCKOUT_TIME_USERS_PROP, DEFAULT_LOCKOUT_TIME_USERS);
	}

	/**
	 * Returns the lockout time in minutes for an admin account.
	 * 
	 * @return the lockout time in minutes for an admin account
	 */
	private int getLockoutTimeAdmins() {
		return this.getIntProperty(EF_LOCKOUT_TIME_ADMINS_PROP, DEFAULT_LOCKOUT_TIME_ADMINS);
	}

	/**
	 * Returns the integer value of a property, or a default value if it couldn't be found.
	 * 
	 * @param propertyName property name
	 * @param defaultValue the default value to be returned in case the property has not been set or an invalid value has been set
	 * @return the integer value of a property, or a default value if it couldn't be found
	 */
	private int getIntProperty(final String propertyName, final int defaultValue) {

		try {
			// Non-numeric values fall back to the default. Negative or zero values are used as
			// given.
			return Integer.parseInt(Utils.getProperty(propertyName, defaultValue + ""));
		}
		catch (final NumberFormatException e) {
			this.getLog().error(String.format("Invalid value for property (%s). Using default (%d)", propertyName, defaultValue));
			return defaultValue;
		}		
	}

	/**
	 * The default class logger.
	 * 
	 * @return the log
	 */
	private Log getLog() {
		return LogFactory.getLog(this.getClass());
	}

}
