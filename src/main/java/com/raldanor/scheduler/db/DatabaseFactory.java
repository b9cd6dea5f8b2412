/*
 * Builds the one Database the scheduler uses. The subclass is chosen from the configured database
 * system and given the configured URL and admin credentials. The instance is created on first
 * request and reused afterwards.
 */
package com.raldanor.scheduler.db;

import static com.raldanor.scheduler.ServiceSchedulerConfiguration.getDataSourceAdminName;
import static com.raldanor.scheduler.ServiceSchedulerConfiguration.getDataSourceAdminPassword;
import static com.raldanor.scheduler.ServiceSchedulerConfiguration.getDataSourceURL;
import static com.raldanor.scheduler.ServiceSchedulerConfiguration.getDatabaseSystem;

import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.scheduler.ServiceSchedulerConfiguration.DatabaseSystem;

public class DatabaseFactory {
    /**
     * Shared across callers; null until the first successful getDatabase call.
     */
    private static Database database;
    
    private DatabaseFactory() {
        // NOP
    }
    
    
    /**
     * Synchronized so concurrent first calls build a single instance. If creation throws, the
     * field stays null and the next call retries. After success, later configuration changes are
     * not picked up.
     */
    public static synchronized Database getDatabase() 
    throws DatabaseException, MissingConfigurationException {
        if (database == null) {
            database = create(getDataSourceURL(),
                            getDataSourceAdminName(),
                            getDataSourceAdminPassword());
        }
        return database;
    }
    
    private static Database create(
        final String databaseUrl, 
        final String username,
        final String password) 
    throws DatabaseException, MissingConfigurationException {
        Database targetDb;
        final DatabaseSystem dbSystem = getDatabaseSystem();
        
        switch (dbSystem) {
        case DERBY:
            targetDb = new DerbyDatabase(dbSystem, databaseUrl, username, password);
            break;
        case ORACLE:
            targetDb = new OracleDatabase(dbSystem, databaseUrl, username, password);
            break;            
        case MYSQL:
            targetDb = new MySqlDatabase(dbSystem, databaseUrl, username, password);
            break;
        case CUSTOM:
            targetDb = new CustomDatabase(dbSystem, databaseUrl, username, password);
            break;
        // Reached only for system values that have no case above.
        default:
            throw new DatabaseException(
                "Cannot create a connection to the DB using url (" + databaseUrl + ')');
        }
        return targetDb;
    }
    

}
