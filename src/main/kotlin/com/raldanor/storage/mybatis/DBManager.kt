/*
 * Base for a MyBatis store. It builds one session factory from the subclass's configuration and
 * connection parameters. tryInitDBSchema connects with a retry and an optional create-database URL
 * to let the subclass create its schema. After that, execute, select, list and find run mapper
 * calls in short sessions. list and find turn string-valued rows into model objects through Gson.
 */
package com.raldanor.storage.mybatis

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.InputStream
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties
import org.apache.avalon.framework.logger.Logger
import org.apache.ibatis.session.SqlSession
import org.apache.ibatis.session.SqlSessionFactory
import org.apache.ibatis.session.SqlSessionFactoryBuilder

/**
 * Base of a MyBatis store on one database system. The MyBatis configuration comes from
 * configStream(); its environment takes the properties driver, url, username and password.
 * Each call opens its own SqlSession and closes it when done.
 */
abstract class DBManager<Mapper>(protected val log: Logger,
                                 private val dbSystem: DBSystem<out Mapper>,
                                 protected val prm: ConnectionParameters) {

    /**
     * Built while this constructor runs, so configStream() and driverClassname execute before any
     * subclass property is initialised. A subclass's configStream() can only use what exists at
     * that point.
     */
    protected val sessionFactory: SqlSessionFactory = SqlSessionFactoryBuilder().build(configStream(),
        Properties().apply {
            setProperty("driver", dbSystem.driverClassname(log, prm))
            setProperty("url", prm.dbUrl)
            setProperty("username", prm.username)
            setProperty("password", prm.password)
        })

    /**
     * Built on first use, so an overriding gsonBuilder runs only after the subclass is fully
     * constructed.
     */
    private val gson: Gson by lazy { gsonBuilder().create() }

    /**
     * Gson that turns the loaded rows into model objects.
     */
    open fun gsonBuilder(): GsonBuilder = GsonBuilder()

    /**
     * Creates what the schema lacks; the connection is open on the database.
     */
    abstract fun initDBSchema(connection: Connection)

    /**
     * The MyBatis configuration (mybatis-config.xml).
     */
    abstract fun configStream(): InputStream

    /**
     * Any exception counts as a failed attempt; after the last one the schema is given up.
     */
    fun tryInitDBSchema(): DBManager<Mapper> {
        // With 2 attempts and a 3000 ms pause after each failure, a store that never connects
        // throws after at least 6 seconds.
        for (attempt in 1..CONNECTION_ATTEMPTS_DBMS) {
            try {
                log.info("Init DBMS schema, connecting to URL (${prm.dbUrl}) with user (${prm.username})")
                // use closes the connection whether or not the schema setup throws. An exception
                // from initDBSchema also counts as a failed attempt.
                connection().use { initDBSchema(it) }
                return this
            } catch (ex: Exception) {
                log.warn("Connection to DB failed. Attempt number ($attempt)", ex)
                // The pause also follows the last failed attempt, before the exception is thrown.
                Thread.sleep(SLEEP_CONNECTION_ATTEMPTS_DBMS)
            }
        }
        // The causes were only logged, so this exception does not carry them.
        throw IllegalStateException("Failed to connect to DB after $CONNECTION_ATTEMPTS_DBMS attempts")
    }

    /**
     * Falls back to the create-database URL when the normal URL fails.
     */
    private fun connection(): Connection =
        try {
            // Only an SQLException from this first URL leads to the create URL.
            DriverManager.getConnection(prm.dbUrl, prm.username, prm.password)
        } catch (ex: SQLException) {
            // A failure on the create URL goes back to tryInitDBSchema as a failed attempt.
            val createUrl = dbSystem.createDatabaseUrl(prm)
            log.warn("Connection to Database URL (${prm.dbUrl}) failed, trying to create the Database using url ($createUrl)")
            DriverManager.getConnection(createUrl, prm.username, prm.password)
        }

    /**
     * Tells whether a table matches the metadata name pattern (% any run, _ any one character).
     */
    protected fun hasTables(connection: Connection, pattern: String): Boolean =
        connection.metaData.getTables(null, null, pattern, arrayOf("TABLE")).use { it.next() }

    /**
     * dbSystem.mapper is the interface MyBatis builds the mapper for in this session.
     */
    protected fun mapper(session: SqlSession): Mapper = session.getMapper(dbSystem.mapper)

    /**
     * Runs f in one session and commits; an exception closes the session without committing.
     */
    fun <T> execute(f: (Mapper) -> T): T =
        sessionFactory.openSession().use { session ->
            f(mapper(session)).also { session.commit() }
        }

    /**
     * Runs f in one session without committing.
     */
    fun <T> select(f: (Mapper) -> T): T =
        sessionFactory.openSession().use { session -> f(mapper(session)) }

    /**
     * Loads rows (column alias to value) and builds a T of each.
     */
    inline fun <reified T> list(noinline f: (Mapper) -> List<Map<String, String>>): List<T> =
        select(f).map { fromRow(it, T::class.java) }

    /**
     * Loads one row, or null, and builds a T of it.
     */
    inline fun <reified T> find(noinline f: (Mapper) -> Map<String, String>?): T? =
        select(f)?.let { fromRow(it, T::class.java) }

    /**
     * Needed because the public inline list and find call it from outside the module. Each row
     * becomes a JSON object of string values. For example, {"ID":"7"} reaches Gson as the string
     * "7", so a column holding JSON text needs a deserializer such as StringDeserializer,
     * registered through gsonBuilder.
     */
    @PublishedApi
    internal fun <T> fromRow(row: Map<String, String>, type: Class<T>): T = gson.fromJson(gson.toJsonTree(row), type)

    companion object {
        private const val CONNECTION_ATTEMPTS_DBMS = 2
        private const val SLEEP_CONNECTION_ATTEMPTS_DBMS = 3000L
    }
}
