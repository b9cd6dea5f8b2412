/*
 * Supplies the HPC store's database manager to the base DBManager: a Gson builder with the model
 * types' deserializers, the MyBatis configuration resource and a schema check. When no table
 * matching HPC_% is found in upper or lower case, it creates every table in one mapper session,
 * picking the SQL dialect from the mapper's class, and then runs populateTables.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapperDeserializer
import com.raldanor.storage.mybatis.ConnectionParameters
import com.raldanor.storage.mybatis.DBManager
import com.raldanor.storage.mybatis.DBSystem
import com.google.gson.GsonBuilder
import java.io.InputStream
import java.sql.Connection
import org.apache.avalon.framework.logger.Logger

/**
 * {@link DBManager} for RaldaNor Cloud Dao plugin.
 */
internal class HpcStorageManager(log: Logger,
                                 dbSystem: DBSystem<out HpcStorageMapper>,
                                 prm: ConnectionParameters): DBManager<HpcStorageMapper>(log, dbSystem, prm) {

    /**
     * Each call returns a new builder; each registration binds one exact class, so a value
     * declared as a subtype of Map or List is not matched here.
     */
    override fun gsonBuilder(): GsonBuilder {
        val g = GsonBuilder()

        g.registerTypeAdapter(SubmittedJobData::class.java, StringDeserializer<SubmittedJobData>())
        g.registerTypeAdapter(JobInputData::class.java, StringDeserializer<JobInputData>())
        g.registerTypeAdapter(AclData::class.java, StringDeserializer<AclData>())
        g.registerTypeAdapter(SpoolerData::class.java, StringDeserializer<SpoolerData>())
        g.registerTypeAdapter(JobStatus::class.java, StringDeserializer<JobStatus>())
        g.registerTypeAdapter(Map::class.java, StringDeserializer<Map<*, *>>())
        g.registerTypeAdapter(List::class.java, StringDeserializer<List<*>>())
        g.registerTypeAdapter(RemoteUserMapper::class.java, RemoteUserMapperDeserializer())

        return g
    }

    /**
     * Creation and population run only when the table check fails, so an existing schema is not
     * recreated.
     */
    override fun initDBSchema(connection: Connection) {
        if (!hasTables(connection)) {
            log.warn("Database (${prm.dbUrl}) exists but has no" +
                " tables, trying to create the Database tables")

            createTables()
            populateTables()
        }
    }

    /**
     * The name has no leading slash, so it is resolved in this class's own package on the
     * classpath.
     */
    override fun configStream(): InputStream =
      this::class.java.getResourceAsStream("mybatis-config.xml")

    companion object {
        private const val TABLES_NAME_PATTERN = "HPC_%"
    }

    /**
     * Both cases are tried because databases differ in the case they store unquoted table names
     * in; either match counts.
     */
    private fun hasTables(connection: Connection): Boolean {

        if (hasTables(connection, TABLES_NAME_PATTERN)) {
            return true
        }
        if (hasTables(connection, TABLES_NAME_PATTERN.lowercase())) {
            return true
        }

        return false
    }

    /**
     * All create statements share one session and one commit at the end; if a statement throws,
     * commit is skipped and use still closes the session.
     */
    private fun createTables() {
        sessionFactory.openSession().use { session ->

            log.info("Creating DB Tables")

            val mapper = mapper(session)
            val lang = lang(mapper)

            mapper.createRulesTable(lang)
            mapper.createClustersTable(lang)
            mapper.createApplicationsTable(lang)
            mapper.createJobsTable(lang)
            mapper.createTemplateTable(lang)
            mapper.createEventsTable(lang)
            mapper.createSsmCommandTable(lang)

            session.commit()
        }
    }

    /**
     * The result reaches each create statement as its lang parameter; any mapper other than
     * DerbyMapper or MySqlMapper gets default.
     */
    private fun lang(mapper: HpcStorageMapper) = when (mapper) {
        is DerbyMapper -> "derby"
        is MySqlMapper -> "mysql"
        else -> "default"
    }

    private fun populateTables() {
        execute {
        }
    }
}
