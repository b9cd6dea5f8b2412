/*
 * Derby target whose creation URL asks the driver to create the database while connecting.
 */
package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration.DatabaseSystem;

class DerbyDatabase extends Database {

    DerbyDatabase(
        final DatabaseSystem dbSystem, 
        final String databaseUrl, 
        final String adminName,
        final String adminPassword) 
    throws DatabaseException {
        super(dbSystem, databaseUrl, adminName, adminPassword);
    }

    @Override
    String getCreateDatabaseUrl() {
        // Example: jdbc:derby:sched becomes jdbc:derby:sched;create=true.
        return super.getConnectionUrl() + ";create=true";
    }

}
