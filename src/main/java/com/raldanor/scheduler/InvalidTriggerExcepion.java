/*
 * Checked exception for invalid triggers. Its constructors are package-private, and the
 * no-argument form uses the message "Invalid Trigger".
 */
package com.raldanor.scheduler;

/**
 * Invalid Trigger Exception
 */
public class InvalidTriggerExcepion extends Exception{

    InvalidTriggerExcepion() {
        this("Invalid Trigger");
    }

    InvalidTriggerExcepion(String message) {
        super(message);
    }

    InvalidTriggerExcepion(String message, Throwable cause) {
        super(message, cause);
    }

    InvalidTriggerExcepion(Throwable cause) {
        super(cause);
    }
}
