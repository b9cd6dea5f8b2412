/*
 * A DatabaseException subclass with message and message-with-cause constructors, so it passes
 * through the same catch blocks as database errors.
 */
package com.ef.notifications;

import com.ef.database.DatabaseException;

/**
 * Error raised by the {@link NotificationSystem}. Callers that catch DatabaseException also catch
 * this.
 */
public class NotificationException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
