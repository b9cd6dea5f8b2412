/*
 * A checked exception carrying only a message, so every caller of the notification service must
 * catch or declare it.
 */
package com.ef.notifications.service;

/**
 * Error raised when the notification service cannot be called or answers with an error.
 */
public class NotificationServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotificationServiceException(String message) {
        super(message);
    }
}
