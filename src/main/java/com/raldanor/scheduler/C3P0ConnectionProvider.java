/*
 * Supplies JDBC connections from a C3P0 pool through the Quartz ConnectionProvider interface. The
 * public setters store raw string values. The public initialize() copies the non-null ones into a
 * Properties object, parses them with PropertiesParser and its defaults, and passes typed values
 * to the private initialize. That method validates them and builds the ComboPooledDataSource.
 * getConnection() and shutdown() use that pool, so initialize() must run before either of them.
 */
package com.raldanor.scheduler;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.quartz.SchedulerException;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.PropertiesParser;

/**
 * Wrapper for C3P0 enabled Connection Provider
 */
public class C3P0ConnectionProvider implements ConnectionProvider {


	/**
	 * Property keys written by the public initialize() and read back through PropertiesParser. A
	 * key must be identical in both places, or its value falls back to the default.
	 */
	private static final String DB_DRIVER = "driver";
	private static final String DB_URL = "URL";
	private static final String DB_USER = "user";
	private static final String DB_PASSWORD = "password";
	private static final String DB_MAX_CONNECTIONS = "maxConnections";
    /**
     * No field or setter feeds this key, so the Properties object never contains it and the parser
     * returns DEFAULT_DB_MAX_CACHED_STATEMENTS_PER_CONNECTION.
     */
    private static final String DB_MAX_CACHED_STATEMENTS_PER_CONNECTION = "maxCachedStatementsPerConnection";
    private static final String DB_PREFERRED_TEST_QUERY = "preferredTestQuery";
    private static final String DB_IDLE_CONNECTION_TEST_PERIOD = "idleConnectionTestPeriod";
    private static final String DB_TEST_CONNECTION_ON_CHECKIN = "testConnectionOnCheckin";
    private static final String DB_TEST_CONNECTION_ON_CHECKOUT = "testConnectionOnCheckout";
    private static final String DB_MAX_IDLE_SECONDS = "maxIdleSeconds";

    /**
     * Used when the key is absent, for example when setMaxConnections was never called, which
     * gives a pool of at most 10 connections.
     */
    private static final int DEFAULT_DB_MAX_CONNECTIONS = 10;
    private static final int DEFAULT_DB_MAX_CACHED_STATEMENTS_PER_CONNECTION = 120;


    /**
     * Stays null until initialize() succeeds, and getConnection() and shutdown() dereference it
     * without a check.
     */
    private ComboPooledDataSource datasource;
    private String driver;
    private String url;
    private String user;
    private String password;
    /**
     * Numeric and boolean settings are kept as strings here and converted only when
     * PropertiesParser reads them in initialize().
     */
    private String  maxConnections;
    private String preferredTestQuery;
    private String idleConnectionTestPeriod;
    private String testConnectionOnCheckin;
    private String testConnectionOnCheckout;
    private String maxIdleSeconds;

    public void setDriver(String driver) {
        this.driver = driver;
    }

    private String getDriver() {
        return this.driver;
    }

    public void setURL(String url) {
        this.url = url;
    }

    private String getURL() {
        return this.url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    private String getUser() {
        return this.user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private String getPassword() {
        return this.password;
    }

    public void setMaxConnections(String maxConnections) {
        this.maxConnections = maxConnections;
    }

    private String getMaxConnections() {
        return this.maxConnections;
    }

    public void setPreferredTestQuery(String preferredTestQuery) {
        this.preferredTestQuery = preferredTestQuery;
    }

    private String getPreferredTestQuery() {
        return this.preferredTestQuery;
    }

    public void setIdleConnectionTestPeriod(String idleConnectionTestPeriod) {
        this.idleConnectionTestPeriod = idleConnectionTestPeriod;
    }

    private String getIdleConnectionTestPeriod() {
        return this.idleConnectionTestPeriod;
    }

    public void setTestConnectionOnCheckin(String testConnectionOnCheckin) {
        this.testConnectionOnCheckin = testConnectionOnCheckin;
    }

    private String getTestConnectionOnCheckin() {
        return this.testConnectionOnCheckin;
    }

    public void setTestConnectionOnCheckout(String testConnectionOnCheckout) {
        this.testConnectionOnCheckout = testConnectionOnCheckout;
    }

    private String getTestConnectionOnCheckout() {
        return this.testConnectionOnCheckout;
    }

    public void setMaxIdleSeconds(String maxIdleSeconds) {
        this.maxIdleSeconds = maxIdleSeconds;
    }

    private String getMaxIdleSeconds() {
        return this.maxIdleSeconds;
    }

    /**
     * Creates a new C3P0-based pooled datasource for the given
     * <code>dbURL</code> with the specified
     * <code>dbUser</code> and <code>dbPassword</code> credentials.
     *
     * @param dbDriver - the DB driver class name
     * @param dbURL - DB URL
     * @param dbUser - DB user name
     * @param dbPassword - DB password
     * @param maxConnections - maximum number of connections in the pool
     * @param maxCachedStatementsPerConnection - maximum number of cached statements per connection
     * @param preferredTestQuery - the sql query that will be used to validate
     *   connections from this pool before returning them to the caller.
     *   If specified, or if <code>testConnectionOnCheckout</code> is set to true,
     *   it must be a valid sql SELECT statement that returns at least one row.
     * @param testConnectionOnCheckin - if true, an operation will be performed
     *   at every connection checkin to verify that the connection is valid
     * @param testConnectionOnCheckout - if true, an operation will be performed
     *   at every connection checkout to verify that the connection is valid
     * @param idleConnectionTestPeriod - test connections every supplied seconds
     * @param maxIdleSeconds = specifies maximum time that the pool
     *   will keep an unused connection available
     */
    private void initialize(String dbDriver, String dbURL, String dbUser, String dbPassword,
            int maxConnections, int maxCachedStatementsPerConnection, String preferredTestQuery, boolean testConnectionOnCheckin,
                                        boolean testConnectionOnCheckout, int idleConnectionTestPeriod, int maxIdleSeconds)
    throws SQLException, SchedulerException {

		// Check parameters
    	if (dbURL == null) {
    		// Validation runs before any datasource is created, so a rejected configuration leaves
    		// the datasource field unassigned.
    		throw new SQLException("DBPool could not be created: DB URL cannot be null");
    	}

    	if (dbDriver == null) {
    		throw new SQLException("DBPool '" + dbURL + "' could not be created: " +
    				"DB driver class name cannot be null!");
    	}

    	// Only negative values are rejected, so a value of 0 passes this check.
    	if (maxConnections < 0) {
    		throw new SQLException("DBPool '" + dbURL + "' could not be created: " +
    				"Max connections must be greater than zero!");
    	}

        // Create DataSource for connection pooling
        datasource = new ComboPooledDataSource();
        // setDriverClass declares PropertyVetoException, which is rethrown as SchedulerException
        // and then wrapped in SQLException by the public initialize().
        try {
            datasource.setDriverClass(dbDriver);
        } catch (PropertyVetoException e) {
            throw new SchedulerException("Problem setting driver class name on datasource: "
                    + e.getMessage(), e);
        }
        datasource.setJdbcUrl(dbURL);
        datasource.setUser(dbUser);
        datasource.setPassword(dbPassword);
        datasource.setMaxPoolSize(maxConnections);
        // The minimum pool size is fixed at 1 whatever the configuration says.
        datasource.setMinPoolSize(1);
        // The default of 0 is passed straight through. In C3P0 a maxIdleTime of 0 means idle
        // connections never expire.
        datasource.setMaxIdleTime(maxIdleSeconds);
        datasource.setMaxStatementsPerConnection(maxCachedStatementsPerConnection);
        // Without a configured query, the datasource keeps C3P0's own default connection test.
        if (preferredTestQuery != null) {
            datasource.setPreferredTestQuery(preferredTestQuery);
        }
        // A false setting makes no call here, so the datasource keeps its existing default.
        if (testConnectionOnCheckin ) {
            datasource.setTestConnectionOnCheckin(true);
        }
        if (testConnectionOnCheckout) {
            datasource.setTestConnectionOnCheckout(true);
        }
        // Receives 50 seconds when the property is not configured.
        datasource.setIdleConnectionTestPeriod(idleConnectionTestPeriod);
    }


	protected ComboPooledDataSource getDataSource() {
		return datasource;
	}

	/**
	 * Each call checks a connection out of the pool, and closing that connection returns it to the
	 * pool.
	 */
	public Connection getConnection() throws SQLException {
		return datasource.getConnection();
	}

	public void shutdown() throws SQLException {
		datasource.close();
	}


	/**
	 * The setters must have been called before this method, because it only reads the stored
	 * fields.
	 */
	public void initialize() throws SQLException {

	    Properties config = new Properties();

	    // Each value is checked for null because Properties.setProperty rejects null values with a
	    // NullPointerException.
	    if (getDriver() != null) {
	        config.setProperty(DB_DRIVER, getDriver());
	    }
        if (getURL() != null) {
            config.setProperty(DB_URL, getURL());
        }
        if (getUser() != null) {
            config.setProperty(DB_USER, getUser());
        }
        if (getPassword() != null) {
            config.setProperty(DB_PASSWORD, getPassword());
        }
        if (getMaxConnections() != null) {
            config.setProperty(DB_MAX_CONNECTIONS, getMaxConnections());
        }
        if (getPreferredTestQuery() != null) {
            config.setProperty(DB_PREFERRED_TEST_QUERY, getPreferredTestQuery());
        }
        if (getTestConnectionOnCheckin() != null) {
            config.setProperty(DB_TEST_CONNECTION_ON_CHECKIN, getTestConnectionOnCheckin());
        }
        if (getTestConnectionOnCheckout() != null) {
            config.setProperty(DB_TEST_CONNECTION_ON_CHECKOUT, getTestConnectionOnCheckout());
        }
        if (getIdleConnectionTestPeriod() != null) {
            config.setProperty(DB_IDLE_CONNECTION_TEST_PERIOD, getIdleConnectionTestPeriod());
        }
        if (getMaxIdleSeconds() != null) {
            config.setProperty(DB_MAX_IDLE_SECONDS, getMaxIdleSeconds());
        }

        // User and password default to "", while driver and URL have no default. A missing driver
        // or URL therefore reaches the private initialize as null and is rejected there with an
        // SQLException.
        PropertiesParser cfg = new PropertiesParser(config);
        try {
            // For example, if only the driver and URL were set, the pool gets maxConnections 10,
            // 120 cached statements, no test query, both connection tests off, an idle test period
            // of 50 and maxIdleSeconds 0.
            this.initialize(
                    cfg.getStringProperty(DB_DRIVER),
                    cfg.getStringProperty(DB_URL),
                    cfg.getStringProperty(DB_USER, ""),
                    cfg.getStringProperty(DB_PASSWORD, ""),
                    cfg.getIntProperty(DB_MAX_CONNECTIONS,DEFAULT_DB_MAX_CONNECTIONS),
                    cfg.getIntProperty(DB_MAX_CACHED_STATEMENTS_PER_CONNECTION,
                            DEFAULT_DB_MAX_CACHED_STATEMENTS_PER_CONNECTION),
                    cfg.getStringProperty(DB_PREFERRED_TEST_QUERY),
                    cfg.getBooleanProperty(DB_TEST_CONNECTION_ON_CHECKIN,false),
                    cfg.getBooleanProperty(DB_TEST_CONNECTION_ON_CHECKOUT,false),
                    cfg.getIntProperty(DB_IDLE_CONNECTION_TEST_PERIOD, 50),
                    cfg.getIntProperty(DB_MAX_IDLE_SECONDS,0));
        } catch (SchedulerException e) {
            // Wrapping the SchedulerException lets this method declare only SQLException.
            throw new SQLException(e);
        }

	}

}
