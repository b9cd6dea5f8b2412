package com.raldanor.common.messagebus;

/**
 * Publish/subscribe contract: receivers register for a Message class, and dispatch hands each
 * message to the receivers registered for its type.
 */
public interface MessageBus {

	/**
	 * Register new message receiver for a specific message type.
	 * 
	 * @param type
	 *            the message type.
	 * @param receiver
	 *            the receiver to register.
	 * @see #dispatch(Message)
	 */
	void registerReceiver(Class<? extends Message> type,
			MessageReceiver receiver);

	/**
	 * Broadcast a message onto the MessageBus;
	 * 
	 * @param message
	 *            message to be broadcast.
	 * @see #registerReceiver(Class, MessageReceiver)
	 */
	void dispatch(Message message);
}
