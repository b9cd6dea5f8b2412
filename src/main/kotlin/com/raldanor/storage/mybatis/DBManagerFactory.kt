/*
 * Chooses a database system for connection parameters and delegates manager construction to
 * subclasses.
 */
package com.raldanor.storage.mybatis

import org.apache.avalon.framework.logger.Logger

abstract class DBManagerFactory<Mapper>(val log: Logger) {

    /**
     * List order decides ties, and first throws NoSuchElementException when no system accepts.
     */
    fun createDBManager(prm: ConnectionParameters, dbSystems: List<DBSystem<out Mapper>>): DBManager<Mapper> =
        dbManager(log, dbSystems.first { it.accepts(prm) }, prm)

    protected abstract fun dbManager(
        log: Logger,
        dbSystem: DBSystem<out Mapper>,
        prm: ConnectionParameters
    ): DBManager<Mapper>
}
