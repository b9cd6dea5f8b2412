/*
 * Base for targets that have no creation URL. If create() cannot connect, it fails here, so the
 * empty database must already exist, although missing tables can still be created.
 */
package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration.DatabaseSystem;

abstract class NoCreateUrlDatabase extends Database {

    NoCreateUrlDatabase(
        final DatabaseSystem dbSystem, 
        final String databaseUrl, 
        final String adminName,
        final String adminPassword) 
    throws DatabaseException {
        super(dbSystem, databaseUrl, adminName, adminPassword);
    }

    @Override
    String getCreateDatabaseUrl() {
        throw new UnsupportedOperationException(getClass().getName() +
                " requires at least the empty Database to be previously created");
    }

}
