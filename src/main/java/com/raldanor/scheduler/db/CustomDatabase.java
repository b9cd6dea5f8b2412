/*
 * Represents a user-supplied JDBC database that must already exist. Its name comes from the URL
 * subprotocol, so the schema script it picks is tables_ plus that subprotocol plus .sql.
 */
package com.raldanor.scheduler.db;

import com.raldanor.scheduler.ServiceSchedulerConfiguration.DatabaseSystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CustomDatabase extends NoCreateUrlDatabase {
    private final String name;

    CustomDatabase(
        final DatabaseSystem dbSystem, 
        final String databaseUrl, 
        final String adminName, 
        final String adminPassword) 
    throws DatabaseException {
        super(dbSystem, databaseUrl, adminName, adminPassword);
        // Set after super, so the driver has already loaded before the URL is checked.
        this.name = getNameFromUrl(databaseUrl);
    }
    
    private String getNameFromUrl(String databaseUrl) 
    throws DatabaseException {
        // Example: jdbc:abc:rest gives abc. A URL not starting with jdbc:, or with no colon after
        // the subprotocol, is rejected.
        String regex = "jdbc:([^:]+):.*";
        Matcher matcher = Pattern.compile(regex).matcher(databaseUrl);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        throw new DatabaseException("Invalid Database URL (" + databaseUrl + ")");
    }

    @Override
    String getName() {
        return name;
    }

}
