/*
 * Wraps a JDBC target for the Quartz scheduler tables. The constructor loads the driver. create()
 * then checks the configured URL for Quartz tables and builds either the whole database or only
 * its tables from a SQL script when they are missing. Subclasses supply the URL used to create a
 * database and may override the name that selects the script file. The script is read from
 * tools/quartz/dbTables under the product root, stripped of comment lines, split on semicolons and
 * run as one JDBC batch. Matching metadata rows are logged at debug level.
 */
package com.raldanor.scheduler.db;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.scheduler.ServiceSchedulerConfiguration.DatabaseSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class Database {
    static final String SCHEMA_SQL_DIR = "tools/quartz/dbTables";
    static final String SCHEMA_SQL_FILE_PREFIX = "tables_";
    static final String SCHEMA_SQL_FILE_EXT = ".sql";
    /**
     * SQL LIKE pattern for DatabaseMetaData.getTables. Each % matches any run of characters, so
     * any table name containing QRTZ followed by one character matches, since _ is a
     * single-character wildcard.
     */
    static final String QUARTZ_TABLES_NAME_PATTERN = "%QRTZ_%";

    private final DatabaseSystem dbSystem;
    private final String connectionUrl;
    private final String adminName;
    private final String adminPassword;
    
    Database(
        final DatabaseSystem dbSystem, 
        final String databaseUrl, 
        final String adminName,
        final String adminPassword) 
    throws DatabaseException {
        // Fields are assigned before loadDriver because it reads dbSystem through
        // getDriverClassname. Any failure is wrapped in DatabaseException naming the driver class.
        try {
            this.dbSystem = dbSystem;
            this.connectionUrl = databaseUrl;
            this.adminName = adminName;
            this.adminPassword = adminPassword;
            this.loadDriver();
        } catch (Exception e) {
            throw new DatabaseException(
                "Error loading the DB driver (" + getDriverClassname() + ")", e);
        }
    }
    
    abstract String getCreateDatabaseUrl();
    
    /**
     * Defaults to the system enum's text; CustomDatabase overrides it with the URL subprotocol.
     */
    String getName() {
        return getDbSystem().toString();
    }
    
    final String getDriverClassname() {
        return getDbSystem().getDriver();
    }
    
    final String getConnectionUrl() {
        return connectionUrl;
    }

    final DatabaseSystem getDbSystem() {
        return dbSystem;
    }    

    /**
     * Result is the product root, then tools/quartz/dbTables, then tables_ plus getName() plus
     * .sql, joined with the platform separator.
     */
    final String getSchemaSQLFilePath() {
        return Utils.getEfRoot() + File.separator + SCHEMA_SQL_DIR +
            File.separator + getSchemaSQLFileName();
    }

    String getSchemaSQLFileName() {
        return SCHEMA_SQL_FILE_PREFIX + getName() + SCHEMA_SQL_FILE_EXT;
    }
    
    void loadDriver()
    throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Loading the class runs its static initializer, which is where JDBC drivers register
        // themselves with DriverManager.
        Class.forName(getDriverClassname());
    }
    
    public void unregisterDriver() throws SQLException {
        // DriverManager.getDriver throws SQLException when no registered driver accepts the URL.
        DriverManager.deregisterDriver(DriverManager.getDriver(getConnectionUrl()));
    }
    
    
    private void createDatabase(
        final String connectionUrl) 
    throws IOException, SQLException {
        getLog().debug("Create database with url (" + connectionUrl + "), user (" + adminName + ')');
        // Reads the whole script before connecting, so an unreadable file fails with IOException
        // without opening a connection.
        List<String> sqlStatements = getSchemaSQL();
        executeSQLStatements(connectionUrl, sqlStatements, adminName, adminPassword);        
    }

    public void create()
    throws IOException, SQLException {
        // Starts true so that, after the database is created in the catch branch, the table-only
        // step below is skipped. The table-only step runs only when a connection succeeds but no
        // Quartz tables are found.
        boolean existsDb = true;
        
        try (Connection   conn = DriverManager.getConnection(getConnectionUrl(), adminName, adminPassword)) {
            existsDb = hasTables(conn);
        } catch (SQLException e) {
            getLog().info("Connection to Database URL (" + getConnectionUrl() + ") failed, trying to create the Database");
            getLog().debug("Error details", e);
            // For NoCreateUrlDatabase subclasses this throws UnsupportedOperationException, which
            // leaves create() unchecked.
            createDatabase(getCreateDatabaseUrl());
            getLog().info("Database creation succeeded.");
        }
        
        if (!existsDb) {
            getLog().warn("Database (" + getConnectionUrl() + ") exists but has no tables, trying to create the Database tables");
            createDatabase(getConnectionUrl());
        }
        getLog().info("Database exists.");
    }
    /**
     * Checks for the uppercase pattern first and falls back to lowercase, which covers databases
     * that store identifiers in either case.
     */
    private static boolean hasTables(final Connection conn) throws SQLException {
        boolean ret = false;
        final DatabaseMetaData meta = conn.getMetaData();
        try {
            ret = hasTables(meta, QUARTZ_TABLES_NAME_PATTERN);
            // If no quartz tables in uppercase, try lowercase also
            if (!ret) {
                ret = hasTables(meta, QUARTZ_TABLES_NAME_PATTERN.toLowerCase());
            }
        } finally {
            // Commit after the metadata query when auto-commit is off
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
         } 
        return ret;
    }

    /**
     * Returns true when getTables yields at least one row. In that case the rows are dumped,
     * starting from the first, before the result set is closed.
     */
    private static boolean hasTables(final DatabaseMetaData meta, final String pattern)
        throws SQLException {
        boolean ret = false;
        ResultSet tables = null;
        try {
            tables = meta.getTables(null, null, pattern, new String[]{"TABLE"});
            ret = tables.next();
        } finally {
            if (ret == true) {
                dumpTable(tables);
            }
            if (tables != null && !tables.isClosed()) {
                tables.close();
            }
        }
        return ret;
    }

    private static void dumpTable(final ResultSet tables) throws SQLException {
        if (getStaticLog().isDebugEnabled()) {
            getStaticLog().debug(
                "Query for " + QUARTZ_TABLES_NAME_PATTERN + " table pattern. \n" +
                dumpTableToString(tables));
        }
    }

    /**
     * Uses do-while because the caller has already moved to the first row with next(). It reads
     * that row and then consumes every remaining row, so the result set is exhausted afterwards.
     */
    private static String dumpTableToString(final ResultSet table)
        throws SQLException {
        final ResultSetMetaData meta = table.getMetaData();
        final int cols = meta.getColumnCount();
        final StringBuilder sb = new StringBuilder();
        sb.append("Metadata information for columns:").append('\n');
        for (int i = 1; i <= cols; i++) {
           sb.append("Column " + i + ":  " + meta.getColumnName(i) + ',' +
              meta.getColumnType(i) + ',' + meta.getColumnTypeName(i)).append('\n');
        }
        sb.append("Result set:").append('\n');
        int cnt = 1;
        do {
           sb.append("\nRow " + cnt + " : ");
           for (int i = 1; i <= cols; i++)
              sb.append("(" + i + ")[" + table.getString(i) + "]  ");
           cnt++;
        } while (table.next());

        sb.append('\n');
        return sb.toString();
    }

    private static void executeSQLStatements(
        final String connUrl, 
        final List<String> sqlStatements,
        final String username,
        final String password) 
    throws SQLException {
        
        // All statements go to the server as one batch on a single connection and statement. No
        // explicit commit is issued here.
        try (Connection conn = DriverManager.getConnection(connUrl, username, password)) {
            try (Statement statement = conn.createStatement()) {
                for (String sqlStatement : sqlStatements) {
                    statement.addBatch(sqlStatement);
                }
                statement.executeBatch();
            }
        }
    }

    /**
     * Example: a file holding "CREATE TABLE a (x INT);", then "-- note", then "CREATE TABLE b (y
     * INT);" yields the two CREATE statements without semicolons. The blank piece after the last
     * semicolon is dropped.
     */
    private List<String> getSchemaSQL() 
    throws IOException {
        List<String> sqlStatements = new ArrayList<>();
        String sqlScript;
        
        try (BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(getSchemaSQLFilePath()), "US-ASCII"))
        ) {
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // Only lines whose first two characters are -- are dropped; comments after code on
                // the same line are kept.
                if (!line.startsWith("--")) {
                    sb.append(line).append("\n");
                }
            }
            sqlScript = sb.toString();
        }
        for (String sqlStatement : sqlScript.split(";")) {
            sqlStatement = sqlStatement.trim();
            // After trim, only an empty piece matches, so this skips empty statements.
            if (!sqlStatement.matches("[\\s\\t\\n\\r]*")) {
                sqlStatements.add(sqlStatement);
            }
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("SQL Statements:\n" + sqlStatements);
        }
        return sqlStatements;
    }
    
    /**
     * Logger is named after the runtime subclass; the static variant below serves the static
     * helpers.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    private static Log getStaticLog() {
        return LogFactory.getLog(Database.class);
    }
    

}
