/*
 * Immutable settings built through the Lombok builder and read through the generated getters;
 * DatabaseManager reads them once, in its constructor.
 */
package com.ef.database;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Settings of a {@link DatabaseManager}: the connection, the MyBatis configuration file (a
 * classpath resource holding the settings only) and the tables with their mappers.
 */
@Getter
@Builder
public class DatabaseConfiguration {

    /**
     * Number of further attempts made when opening the database and creating its tables fails.
     */
    public static final int DEFAULT_RETRIES = 2;

    /**
     * Its prefix picks the DatabaseSystem, e.g. jdbc:derby:... gives DERBY.
     */
    private final String url;

    /**
     * JDBC driver class; when void, the driver of the database system taken from the url is used.
     */
    private final String customDriver;

    private final String username;

    private final String password;

    private final String configurationFile;

    /**
     * May be null; DatabaseManager then treats it as no tables.
     */
    private final List<DatabaseTable> tables;

    @Builder.Default
    private final int retries = DEFAULT_RETRIES;
}
