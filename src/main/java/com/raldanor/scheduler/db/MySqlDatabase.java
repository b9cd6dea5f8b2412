/*
 * MySQL target that creates a missing database by connecting with the createDatabaseIfNotExist
 * property.
 */
package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration.DatabaseSystem;

class MySqlDatabase extends Database {

    MySqlDatabase(
        final DatabaseSystem dbSystem, 
        final String databaseUrl, 
        final String adminName,
        final String adminPassword) 
    throws DatabaseException {
        super(dbSystem, databaseUrl, adminName, adminPassword);
    }

    @Override
    String getCreateDatabaseUrl() {
        return super.getConnectionUrl() + "?createDatabaseIfNotExist=true";
    }


}
