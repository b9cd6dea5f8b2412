/*
 * Checked exception for database setup failures such as driver loading errors, invalid URLs or
 * unsupported systems.
 */
package com.raldanor.scheduler.db;

public class DatabaseException extends Exception {

    public DatabaseException() {
    }

    public DatabaseException(final String message) {
        super(message);
    }
    
    public DatabaseException(final String message, final Throwable e) {
        super(message, e);
    }

}
