/*
 * Delivers each dispatched message to the receivers registered for its exact runtime class.
 * registerReceiver builds a map from message type to a sorted concurrent set of receivers, and
 * dispatch reads that map without locking. If one receiver fails, the error is logged and the
 * remaining receivers are still called.
 */
package com.raldanor.common.messagebus;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class DefaultMessageBus implements MessageBus {

	/**
	 * Each value set is ordered by MessageReceiver.compareTo, so registering the same receiver
	 * twice for one type keeps a single entry.
	 */
	private final Map<Class<? extends Message>, Set<MessageReceiver>> itsMap = new ConcurrentHashMap<Class<? extends Message>, Set<MessageReceiver>>();

	/**
	 * Synchronized so that two threads registering the first receiver for a type cannot each
	 * create a set and have one overwrite the other.
	 */
	@Override
	public synchronized void registerReceiver(final Class<? extends Message> type, final MessageReceiver receiver) {

		Set<MessageReceiver> set = this.itsMap.get(type);

		if (set == null) {
			set = new ConcurrentSkipListSet<MessageReceiver>();
			this.itsMap.put(type, set);
		}

		set.add(receiver);

	}

	@Override
	public void dispatch(final Message message) {

		// The lookup uses the exact class, so receivers registered for a superclass do not get
		// messages of its subclasses.
		final Set<MessageReceiver> set = this.itsMap.get(message.getClass());

		if (set != null) {

			getLog().debug("Dispatching message (" + message + ")...");

			for (final MessageReceiver receiver : set) {
				try {
					receiver.receive(message);
				} catch (final Throwable t) {
					getLog().warn(
							"Error dispatching message (" + message
									+ ") to receiver (" + receiver + ")", t);
				}
			}

			getLog().debug("Dispatched message (" + message + ")");

		}
	}

	private Log getLog() {
		return LogFactory.getLog(getClass());
	}

}
