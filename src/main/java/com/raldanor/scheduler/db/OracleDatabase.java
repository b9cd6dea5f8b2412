/*
 * Oracle target with the default name and driver taken from the configured system. The empty
 * database must exist beforehand.
 */
package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration.DatabaseSystem;

class OracleDatabase extends NoCreateUrlDatabase {

    OracleDatabase(
        final DatabaseSystem dbSystem, 
        final String databaseUrl, 
        final String adminName,
        final String adminPassword) 
    throws DatabaseException {
        super(dbSystem, databaseUrl, adminName, adminPassword);
    }

}
