package com.raldanor.common.messagebus;

/**
 * A MessageReceiver is the receiver of one or more specified Message types.
 * 
 * To define a new Receiver, add a subclass of this class for the new Receiver.
 * 
 */
public abstract class MessageReceiver implements Comparable<MessageReceiver> {

	/**
	 * Handles received message(s). Subclasses should implement a custom
	 * handler.
	 * 
	 * @param message
	 *            The received message.
	 */
	public abstract void receive(final Message message);

	/**
	 * Orders receivers by identity hash so they can be kept in a sorted set. Two receivers compare
	 * equal only when their identity hashes match.
	 */
	@Override
	public int compareTo(final MessageReceiver o) {
		return hashCode() - o.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof MessageReceiver) {
			if (compareTo((MessageReceiver) obj) == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * This is identity-based and kept consistent with equals and compareTo. Overriding only one of
	 * the three would change set membership.
	 */
	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
