/*
 * A checked, message-only exception that callers must catch or declare when statistics cannot be
 * read yet.
 */
package com.ef.statistics;

/**
 * Raised when the statistics cannot be read yet, for example while the RRD file of a new
 * statistics spooler has not been written.
 */
public class StatisticsException extends Exception {

    private static final long serialVersionUID = 1L;

    public StatisticsException(String message) {
        super(message);
    }
}
