/*
 * Checked exception, so every caller of the database layer must handle or declare it; its
 * constructors mirror those of Exception.
 */
package com.ef.database;

/**
 * Error raised by the database layer ({@link DatabaseManager} and the managers built on it).
 */
public class DatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseException() {
        super();
    }

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
