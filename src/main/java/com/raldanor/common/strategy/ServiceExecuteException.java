package com.raldanor.common.strategy;

/**
 * Exception thrown by the execute methods of the {@link ServiceStrategy} objects.
 */
public class ServiceExecuteException extends Exception {

    /**
     * Creates a new instance.
     * 
     * @param message the error message
     */
    public ServiceExecuteException(String message) {
        super(message);
    }

    /**
     * Creates a new instance.
     *
     * @param message the error message
     * @param throwable the previous exception
     */
    public ServiceExecuteException(String message, Throwable throwable) {
        // Keeping the cause preserves the original failure in the stack trace.
        super(message, throwable);
    }
}
