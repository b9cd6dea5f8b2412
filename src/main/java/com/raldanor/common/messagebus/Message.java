package com.raldanor.common.messagebus;

/**
 * A Message is an instant messaging to be broadcasted to all interested
 * clients.
 * <p>
 * These messages are immediately delivered to listeners and are NOT persisted,
 * so they cease to exist as soon as they are dispatched.
 * <p>
 * To define a new Message, add a subclass of this one for the new Message.
 */
public abstract class Message {

	/** Only used by subclasses. */
	protected Message() {
		super();
	}

	@Override
	public String toString() {
		// Renders as "Message (SimpleName)", for example "Message (Foo)" for a subclass Foo. The
		// bus logs messages in this form.
		return new StringBuilder("Message (").append(
				getClass().getSimpleName()).append(")").toString();
	}
}
