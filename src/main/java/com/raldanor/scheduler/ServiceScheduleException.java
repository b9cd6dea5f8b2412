/*
 * Checked exception whose constructors are package-private, covering every combination of message
 * and cause, so only this package can create it.
 */
package com.raldanor.scheduler;

public class ServiceScheduleException extends Exception {

    ServiceScheduleException() {
        super();
    }

    ServiceScheduleException(String message) {
        super(message);
    }

    ServiceScheduleException(String message, Throwable cause) {
        super(message, cause);
    }

    ServiceScheduleException(Throwable cause) {
        super(cause);
    }

}
