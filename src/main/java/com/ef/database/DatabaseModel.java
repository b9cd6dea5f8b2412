/*
 * Fixed set of table identifiers; DatabaseTable pairs each with its mappers, and DatabaseManager
 * compares them by identity.
 */
package com.ef.database;

/**
 * The tables known to the database layer. The constant name is the name of the table in the
 * database, so the mapper XML creates each table under that name.
 */
public enum DatabaseModel {
    NOTIFICATIONS,
    NOTIFICATION_READ_RECEIPTS,
    JOBCACHE_VERSION,
    JOBS,
    GRID_ERRORS
}
