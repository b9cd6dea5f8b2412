/*
 * Describes the supported databases: each variant matches a JDBC URL prefix, supplies a default
 * driver class and builds a creation URL. Callers pick a variant with accepts, and driverClassname
 * then resolves the driver name and checks that it can be instantiated.
 */
package com.raldanor.storage.mybatis

import org.apache.avalon.framework.logger.Logger

/**
 * The private constructor limits subclasses to the nested variants below.
 */
abstract class DBSystem<Mapper> private constructor(
    private val driver: String?,
    val mapper: Class<Mapper>
) {
    abstract fun createDatabaseUrl(prm: ConnectionParameters): String
    abstract fun accepts(prm: ConnectionParameters): Boolean

    // Check and load the JDBC driver
    fun driverClassname(log: Logger, prm: ConnectionParameters): String {
        // A non-blank configured driver overrides the default, and a blank one such as " " falls
        // back to it.
        val driverClassname = if (prm.driver.isNullOrBlank()) driver else prm.driver
        // This is reached when neither name is set, as with CustomSystem given no driver.
        if (driverClassname.isNullOrBlank())
            throw IllegalStateException("Invalid configuration parameter (driver) with value (${prm.driver})".also {
                log.error(it)
            })
        log.debug("Loading JDBC driver ($driverClassname)")
        when (checkDriverClassAvailable(driverClassname)) {
            true -> return driverClassname
            false -> throw IllegalStateException("Driver $driverClassname can not be instantiated.".also {
                log.error(it)
            })
        }
    }

    protected fun checkDriverClassAvailable(driverClassname: String): Boolean =
        try {
            // Loads and instantiates the class, and any exception yields false.
            Class.forName(driverClassname).newInstance()
            true
        } catch (ex: Exception) {
            false
        }

    class DerbySystem<Mapper>(mapper: Class<Mapper>) :
        DBSystem<Mapper>("org.apache.derby.jdbc.ClientDriver", mapper) {

        /**
         * For example, jdbc:derby:sample becomes jdbc:derby:sample;create=true.
         */
        override fun createDatabaseUrl(prm: ConnectionParameters): String = "${prm.dbUrl};create=true"

        override fun accepts(prm: ConnectionParameters) = prm.dbUrl.startsWith("jdbc:derby:")
    }

    class OracleSystem<Mapper>(mapper: Class<Mapper>) :
        DBSystem<Mapper>("oracle.jdbc.OracleDriver", mapper) {

        /**
         * Returns Nothing because this variant always throws instead of building a URL.
         */
        override fun createDatabaseUrl(prm: ConnectionParameters): Nothing {
            throw UnsupportedOperationException("${javaClass.name} requires at least the empty Database to be previously created")
        }

        override fun accepts(prm: ConnectionParameters) = prm.dbUrl.startsWith("jdbc:oracle:")
    }

    class MySqlSystem<Mapper>(mapper: Class<Mapper>) :
        DBSystem<Mapper>("com.mysql.jdbc.Driver", mapper) {

        /**
         * For example, jdbc:mysql:sample becomes jdbc:mysql:sample?createDatabaseIfNotExist=true.
         */
        override fun createDatabaseUrl(prm: ConnectionParameters): String = "${prm.dbUrl}?createDatabaseIfNotExist=true"
        override fun accepts(prm: ConnectionParameters) = prm.dbUrl.startsWith("jdbc:mysql:")
    }

    // Use the user defined driver ...
    class CustomSystem<Mapper>(mapper: Class<Mapper>) : DBSystem<Mapper>(null, mapper) {
        /**
         * Appends the same suffix as DerbySystem.
         */
        override fun createDatabaseUrl(prm: ConnectionParameters): String = "${prm.dbUrl};create=true"
        /**
         * Accepts every URL, so if it is placed before other systems in a list it shadows them.
         */
        override fun accepts(prm: ConnectionParameters) = true
    }
}
