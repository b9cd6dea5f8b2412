/*
 * Each constant pairs the name expected after jdbc: in a url with a default JDBC driver class;
 * fromUrl tries the constants in declaration order and returns the first whose prefix matches.
 */
package com.ef.database;

/**
 * The database systems that have their own mappers. The system is taken from the JDBC url
 * ("jdbc:&lt;name&gt;:..."); any other url is CUSTOM, which uses the default mappers and needs
 * its driver to be given.
 */
public enum DatabaseSystem {
    DERBY("derby", "org.apache.derby.jdbc.EmbeddedDriver"),
    MYSQL("mysql", "com.mysql.jdbc.Driver"),
    ORACLE("oracle", "oracle.jdbc.OracleDriver"),
    SQLSERVER("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    /**
     * Its null driver makes DatabaseManager require a custom driver.
     */
    CUSTOM("unknown", null);

    private final String name;
    private final String driver;

    DatabaseSystem(String name, String driver) {
        this.name = name;
        this.driver = driver;
    }

    /**
     * @return the JDBC driver used when no custom driver is given, null for CUSTOM.
     */
    public String getDriver() {
        return driver;
    }

    /**
     * @param url the JDBC url.
     * @return the system whose name follows "jdbc:" in the url, CUSTOM when none matches.
     */
    public static DatabaseSystem fromUrl(String url) {
        for (DatabaseSystem dbs : values()) {
            // The trailing colon keeps a longer name from matching, e.g. jdbc:derbyx:... does not
            // give DERBY; a null url falls through to CUSTOM.
            if (url != null && url.startsWith("jdbc:" + dbs.name + ":")) {
                return dbs;
            }
        }
        return CUSTOM;
    }
}
