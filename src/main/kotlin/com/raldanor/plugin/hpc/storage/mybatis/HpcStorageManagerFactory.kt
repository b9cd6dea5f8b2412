/*
 * Builds HPC storage managers: it gives the base factory the four supported database systems, each
 * tied to its mapper interface, and turns a chosen system into an HpcStorageManager whose schema
 * initialisation is attempted before it is returned.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.storage.mybatis.ConnectionParameters
import com.raldanor.storage.mybatis.DBManager
import com.raldanor.storage.mybatis.DBManagerFactory
import com.raldanor.storage.mybatis.DBSystem
import org.apache.avalon.framework.logger.Logger

/**
 * Factory to be used to create RaldaNor Cloud DAO plugin {@link DBManager}
 * implementation for different supported databases.
 */
internal class HpcStorageManagerFactory(log: Logger):
    DBManagerFactory<HpcStorageMapper>(log) {

    fun createDBManager(prm: ConnectionParameters): DBManager<HpcStorageMapper> {

        // Ordering is important here!
        val systems = arrayOf(
                DBSystem.DerbySystem(DerbyMapper::class.java),
                DBSystem.OracleSystem(OracleMapper::class.java),
                DBSystem.MySqlSystem(MySqlMapper::class.java),
                DBSystem.CustomSystem(CustomMapper::class.java))

        // The spread copies the array into a list in the same order, so the order above is kept.
        return super.createDBManager(prm, listOf(*systems))
    }

    override fun dbManager(log: Logger, dbSystem: DBSystem<out HpcStorageMapper>,
                prm: ConnectionParameters): DBManager<HpcStorageMapper> =
            HpcStorageManager(log, dbSystem, prm).tryInitDBSchema()
}
