/*
 * Builds a MyBatis SqlSessionFactory from a classpath configuration file, adding in code a JDBC
 * environment made from the url and credentials, and the mapper interface of each table for the
 * database system found in the url. The constructor then opens the single session and creates
 * missing tables, pausing between attempts. That session stays open and is shared by getMapper,
 * emptyTable, deleteTables and callers of getSession. Those methods need an open session, so they
 * must not be called after close.
 */
package com.ef.database;

import com.ef.EfUtils;
import com.ef.database.data.DatabaseMapper;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Access to a set of database tables through MyBatis.
 * <p>
 * A manager holds one session (one connection, no auto-commit) from its creation until it is
 * closed: the mappers it hands out work in that session, and callers commit through
 * {@link #getSession()}. When built, it registers the mapper of each table for the database
 * system of the url and creates the tables (with their indexes) that do not exist yet.
 */
public class DatabaseManager implements AutoCloseable {

    /**
     * Pause between two attempts to open the database and create its tables.
     */
    private static final long RETRY_DELAY_MILLIS = 1000L;

    private final DatabaseSystem system;

    /**
     * Never null, as a null list from the configuration becomes an empty one; its order is the
     * creation order, and deleteTables drops in reverse.
     */
    private final List<DatabaseTable> tables;

    private final SqlSessionFactory sessionFactory;

    private SqlSession session;

    /**
     * Opens the database described by the configuration and creates its missing tables.
     *
     * @param configuration the connection settings, MyBatis configuration file and tables.
     * @throws DatabaseException if the configuration cannot be read or the tables cannot be
     *                           created after the configured retries.
     */
    public DatabaseManager(final DatabaseConfiguration configuration) throws DatabaseException {
        // Comes first because both the default driver and the choice of mappers depend on it.
        this.system = DatabaseSystem.fromUrl(configuration.getUrl());
        this.tables = configuration.getTables() != null ? configuration.getTables() : Collections.emptyList();

        // A custom driver wins; for CUSTOM without one, getDriver gives null and the check below
        // throws.
        final String driver = EfUtils.isVoid(configuration.getCustomDriver()) ? system.getDriver()
                : configuration.getCustomDriver();
        if (EfUtils.isVoid(driver)) {
            throw new DatabaseException(String.format("No JDBC driver given for database url %s", configuration.getUrl()));
        }

        try (Reader reader = Resources.getResourceAsReader(configuration.getConfigurationFile())) {
            final Configuration mybatis = new XMLConfigBuilder(reader).parse();
            // Replaces any environment the file declares; UnpooledDataSource opens a fresh
            // connection for each session, and the environment id is the system name, e.g. DERBY.
            mybatis.setEnvironment(new Environment(system.name(), new JdbcTransactionFactory(),
                    new UnpooledDataSource(driver, configuration.getUrl(), configuration.getUsername(),
                            configuration.getPassword())));
            for (final DatabaseTable table : tables) {
                final Class<?> mapper = table.getMapper(system);
                // A table without a mapper for this system stops the whole construction here, not
                // later in getMapper.
                if (mapper == null) {
                    throw new DatabaseException(String.format("No mapper for table %s on %s", table.getModel(), system));
                }
                // Several tables may share one mapper interface, which MyBatis accepts only once.
                if (!mybatis.hasMapper(mapper)) {
                    mybatis.addMapper(mapper);
                }
            }
            this.sessionFactory = new SqlSessionFactoryBuilder().build(mybatis);
        } catch (DatabaseException e) {
            // Rethrown as it is so the generic catch below does not wrap the missing-mapper error.
            throw e;
        } catch (Exception e) {
            throw new DatabaseException(String.format("Error reading MyBatis configuration %s: %s",
                    configuration.getConfigurationFile(), e.getMessage()), e);
        }

        // Must follow the assignment of sessionFactory, since it opens sessions from it.
        createMissingTables(configuration.getRetries());
    }

    /**
     * Opens the session and creates each table that does not exist yet, with its indexes. A failure
     * (the database not reachable yet, or another process creating the same table) closes the
     * session and starts again, up to the given number of retries.
     */
    private void createMissingTables(final int retries) throws DatabaseException {
        // attempt counts from 0, so with retries = 2 there are up to three attempts: failures at 0
        // and 1 sleep and try again, a failure at 2 throws.
        for (int attempt = 0; ; attempt++) {
            // false turns auto-commit off, so a created table is kept only through the commit
            // below.
            session = sessionFactory.openSession(false);
            try {
                for (final DatabaseTable table : tables) {
                    if (!tableExists(table.getModel())) {
                        getLog().info(String.format("Creating table %s on %s", table.getModel(), system));
                        final DatabaseMapper mapper = getMapper(table.getModel());
                        mapper.createTable();
                        mapper.createTableIndexes();
                        // Committed per table, so tables made before a failure stay and are found
                        // existing on the next attempt.
                        session.commit();
                    }
                }
                return;
            } catch (Exception e) {
                // Rolls back the failed table's uncommitted work and frees the connection before
                // the next attempt opens a new session.
                close();
                if (attempt >= retries) {
                    throw new DatabaseException(String.format("Error creating database tables: %s", e.getMessage()), e);
                }
                // Attempts are shown from 1, e.g. "attempt 1 of 3" when retries is 2.
                getLog().warn(String.format("Error creating database tables (attempt %d of %d), retrying: %s", attempt + 1,
                        retries + 1, e.getMessage()));
                try {
                    Thread.sleep(RETRY_DELAY_MILLIS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag, which the exception cleared, before giving up.
                    Thread.currentThread().interrupt();
                    throw new DatabaseException("Interrupted while creating database tables", ie);
                }
            }
        }
    }

    /**
     * Looks the table up in the schema of the session's connection, under the case in which the
     * database stores unquoted names.
     */
    private boolean tableExists(final DatabaseModel model) throws SQLException {
        final Connection connection = session.getConnection();
        final DatabaseMetaData metaData = connection.getMetaData();
        String name = model.name();
        // On a database that folds unquoted names to lower case, NOTIFICATIONS is stored as
        // notifications, so the search must use that case; otherwise the enum name is used as it
        // is.
        if (metaData.storesLowerCaseIdentifiers()) {
            name = name.toLowerCase(Locale.ROOT);
        }
        // Limited to the connection's current catalog and schema and to plain tables, so a view of
        // the same name does not count.
        try (ResultSet rs = metaData.getTables(connection.getCatalog(), connection.getSchema(), name,
                new String[] { "TABLE" })) {
            return rs.next();
        }
    }

    /**
     * @param model the table.
     * @return the mapper serving the table on this database system, bound to this manager's
     *         session.
     * @throws DatabaseException if the table is not one of this manager's tables.
     */
    public DatabaseMapper getMapper(final DatabaseModel model) throws DatabaseException {
        for (final DatabaseTable table : tables) {
            // Enum constants are compared by identity; the first table holding the model wins.
            if (table.getModel() == model) {
                // The proxy MyBatis returns is bound to the current session; the cast needs each
                // registered mapper interface to extend DatabaseMapper.
                return (DatabaseMapper) session.getMapper(table.getMapper(system));
            }
        }
        throw new DatabaseException(String.format("Table %s is not managed here", model));
    }

    /**
     * @return the session the mappers work in; changes are kept only once it is committed.
     */
    public SqlSession getSession() {
        return session;
    }

    /**
     * Removes every row of the table and commits.
     *
     * @param model the table.
     * @throws DatabaseException if the table is not managed here or the rows cannot be removed.
     */
    public void emptyTable(final DatabaseModel model) throws DatabaseException {
        final DatabaseMapper mapper = getMapper(model);
        try {
            mapper.emptyTable();
            session.commit();
        } catch (RuntimeException e) {
            // Only unchecked exceptions are caught, as MyBatis reports SQL failures with its
            // runtime PersistenceException; the rollback undoes the delete before wrapping.
            session.rollback();
            throw new DatabaseException(String.format("Error emptying table %s: %s", model, e.getMessage()), e);
        }
    }

    /**
     * Drops every table of this manager, the last one first, and commits.
     *
     * @throws DatabaseException if a table cannot be dropped.
     */
    public void deleteTables() throws DatabaseException {
        // A copy is reversed so the shared list keeps the creation order; tables are dropped
        // last-created first.
        final List<DatabaseTable> reversed = new ArrayList<>(tables);
        Collections.reverse(reversed);
        try {
            for (final DatabaseTable table : reversed) {
                getMapper(table.getModel()).deleteTable();
            }
            // One commit covers every drop; a runtime failure on any table rolls back and no
            // further table is tried.
            session.commit();
        } catch (RuntimeException e) {
            session.rollback();
            throw new DatabaseException(String.format("Error deleting tables: %s", e.getMessage()), e);
        }
    }

    /**
     * Closes the session and its connection; uncommitted changes are rolled back.
     */
    @Override
    public void close() {
        if (session != null) {
            session.close();
            // Nulling makes a second close do nothing, as createMissingTables may already have
            // closed the session of a failed attempt.
            session = null;
        }
    }

    private Log getLog() {
        // Looked up on every call rather than kept in a field; getClass names the runtime class,
        // so a subclass logs under its own name.
        return LogFactory.getLog(getClass());
    }
}
