/*
 * Persists HPC rules, clusters, applications, templates, SSM command logs and jobs through one
 * lazily built MyBatis DBManager, handing each operation a HpcStorageMapper inside an execute,
 * list, find or select call. init must run first, because the first storage call builds the
 * manager from the connection values it stores. Cluster state changes, and application state
 * changes that update a row, also record a timestamped event, which the transition-time queries
 * later read back. Deletes clear the entity's events and SSM command log along with it, and job
 * writes fall back from insert to update when the key already exists.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.storage.mybatis.ConnectionParameters
import com.raldanor.storage.mybatis.DBManager

import java.sql.SQLIntegrityConstraintViolationException

import org.apache.avalon.framework.logger.Logger
import org.apache.ibatis.exceptions.PersistenceException

/**
 * Storage implementation backed by MyBatis
 */
@Suppress("unused")
object MyBatisStorage : Storage {

    /**
     * Like the connection fields below, this stays unset until init runs, so any use before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var log: Logger
    private lateinit var dbUrl: String
    private lateinit var username: String
    private lateinit var password: String
    private var driver: String? = null

    /**
     * Built once on first access from the fields set by init, so calling init again after any
     * storage call does not change the connection.
     */
    private val dbManager: DBManager<HpcStorageMapper> by lazy {
        with(HpcStorageManagerFactory(log)) {
            createDBManager(ConnectionParameters(dbUrl, username, password, driver))
        }
    }

    /**
     * Must be called before any other method, since dbManager and addOrUpdateJob read these
     * fields; driver may be null.
     */
    fun init(log: Logger, dbUrl: String, username: String, password: String, driver: String?) {
        this.log = log
        this.dbUrl = dbUrl
        this.username = username
        this.password = password
        this.driver = driver
    }

    override fun removeAllRules() {
        dbManager.execute { mapper -> mapper.deleteRules() as Unit }
    }

    override fun listRules() = dbManager.list<ClusterRuleData> { mapper -> mapper.loadRules() }

    override fun addRule(rule: ClusterRuleData) {
        dbManager.execute { mapper -> mapper.insertRule(rule) as Unit }
    }

    /**
     * Every find-style lookup below turns a null result into EntityNotFoundException carrying the
     * entity label and id.
     */
    override fun findRule(ruleId: String): ClusterRuleData = dbManager
        .find<ClusterRuleData> { mapper -> mapper.loadRule(ruleId) }
        ?: throw EntityNotFoundException("Rule", ruleId)

    override fun findCluster(clusterId: String): ClusterData = dbManager
        .find<ClusterData> { mapper -> mapper.loadCluster(clusterId) }
        ?: throw EntityNotFoundException("Cluster", clusterId)

    override fun listClusters(): List<ClusterData> = dbManager
        .list<ClusterData> { mapper -> mapper.loadClusters() }

    /**
     * Removes the cluster row, then its events and SSM command log entries, all keyed by the
     * CLUSTER entity name and the cluster id.
     */
    override fun deleteCluster(clusterId: String) {
        dbManager.execute { mapper ->
            mapper.deleteCluster(clusterId)
            mapper.deleteEvents(Entity.CLUSTER.name, clusterId)
            mapper.deleteSsmCommandLog(Entity.CLUSTER.name, clusterId)
        }
    }

    /**
     * The event is written after the state update, so each call records the new state's transition
     * time, unless that event is already stored.
     */
    override fun updateCluster(clusterId: String, state: ClusterState, options: String?) {
        dbManager.execute { mapper ->
            mapper.updateCluster(clusterId, state, options)
            mapper.insertEvent(Entity.CLUSTER.name, state.name, clusterId)
        }
    }

    override fun updateClusterQueues(clusterId: String, queues: List<String>) {
        dbManager.execute { mapper -> mapper.updateClusterQueues(clusterId, queues) as Unit }
    }

    override fun updateClusterAcl(clusterId: String, acl: AclData) {
        dbManager.execute { mapper -> mapper.updateClusterAcl(clusterId, acl) as Unit }
    }

    override fun addCluster(cluster: ClusterData) = dbManager
            .execute { mapper -> mapper.insertCluster(cluster) as Unit }

    override fun renameCluster(clusterId: String, clusterLabel: String) = dbManager
        .execute { mapper -> mapper.renameCluster(clusterId, clusterLabel) as Unit }

    // Records a state transition event, ignoring duplicates of an already recorded one
    private fun HpcStorageMapper.insertEvent(entity: String, event: String, id: String) {
        // The timestamp comes from currentTime().millis(), taken when the event is inserted.
        try {
            insertEvent(entity, event, id, currentTime().millis())
        } catch (ex: PersistenceException) {
            // Only a duplicate of HPC_EVENT_PK is ignored, so repeating a transition keeps the
            // first recorded time; any other persistence error is rethrown.
            if (!ex.duplicateEntry("HPC_EVENT_PK")) {
                throw ex
            }
        }
    }

    /**
     * Reads the time stored by insertEvent; with no matching event row the null result becomes
     * EntityNotFoundException.
     */
    override fun getClusterTransitionTimeTo(clusterId: String, state: ClusterState): Long = dbManager
            .select { mapper -> mapper.eventTime(Entity.CLUSTER.name, state.name, clusterId) }
            ?: throw EntityNotFoundException("Cluster transition time to $state", clusterId)

    override fun getApplicationTransitionTimeTo(applicationId: String, state: ApplicationState): Long = dbManager
        .select { mapper -> mapper.eventTime(Entity.APPLICATION.name, state.name, applicationId) }
        ?: throw EntityNotFoundException("Application transition time to $state", applicationId)

    override fun addApplication(application: ApplicationData) = dbManager
            .execute { mapper -> mapper.insertApplication(application) as Unit }

    override fun listApplications(): List<ApplicationData> = dbManager
            .list<ApplicationData> { mapper -> mapper.loadApplications() }

    override fun findApplication(applicationId: String): ApplicationData = dbManager
            .find<ApplicationData> { mapper -> mapper.loadApplication(applicationId) }
            ?: throw EntityNotFoundException("Application", applicationId)

    override fun spoolerApplications(spoolerUri: String) = dbManager
            .list<ApplicationData> { mapper -> mapper.loadApplicationsBySpoolerUri(spoolerUri) }

    /**
     * True when the mapper update reports at least one affected row; no event is recorded here,
     * unlike updateApplicationState.
     */
    override fun updateJobIdAndState(application: ApplicationData, jobId: String, state: ApplicationState, from: List<ApplicationState>?): Boolean = dbManager
            .execute { mapper -> mapper.updateApplicationJobIdAndState(application.id, jobId, state, from) } > 0

    /**
     * The mapper receives the from list along with the new state; the event is inserted only when
     * the update touched at least one row, so a call that changes nothing leaves no event and
     * returns false.
     */
    override fun updateApplicationState(applicationId: String, state: ApplicationState, from: List<ApplicationState>?) = dbManager
            .execute { mapper ->
                val rc = mapper.updateApplicationState(applicationId, state, from) > 0
                if (rc) {
                    mapper.insertEvent(Entity.APPLICATION.name, state.name, applicationId)
                }
                rc
            }

    /**
     * Delegates by id, so both overloads share the event recording.
     */
    override fun updateApplicationState(application: ApplicationData, state: ApplicationState, from: List<ApplicationState>?): Boolean =
            updateApplicationState(application.id, state, from)

    override fun updateApplicationBackendOperation(application: ApplicationData, backendOperation: String) = dbManager
            .execute { mapper -> mapper.updateApplicationBackendOperation(application.id, backendOperation) as Unit }

    /**
     * Also removes the application's jobs as well as its events and SSM command log entries.
     */
    override fun deleteApplication(applicationId: String) {
        dbManager.execute { mapper ->
            mapper.deleteApplication(applicationId)
            mapper.deleteEvents(Entity.APPLICATION.name, applicationId)
            mapper.deleteSsmCommandLog(Entity.APPLICATION.name, applicationId)
            mapper.deleteJobsForApplication(applicationId)
        }
    }

    override fun addTemplate(template: TemplateData) {
        dbManager
                .execute { mapper -> mapper.insertTemplate(template) as Unit }
    }

    override fun listTemplates(): List<TemplateData> = dbManager
            .list<TemplateData> { mapper -> mapper.loadTemplates() }

    /**
     * The not-found label is "ParallelClusterTemplate", not "Template".
     */
    override fun findTemplate(templateId: String): TemplateData {
        return (dbManager
                .find<TemplateData> { mapper -> mapper.loadTemplate(templateId) }
                ?: throw EntityNotFoundException("ParallelClusterTemplate", templateId))
    }

    override fun deleteTemplate(templateId: String) = dbManager
            .execute { mapper -> mapper.deleteTemplate(templateId) as Unit }

    override fun renameTemplate(templateId: String, templateName: String) = dbManager
            .execute { mapper -> mapper.renameTemplate(templateId, templateName) as Unit }


    override fun addSsmCommandLog(ssmCommandData: SsmCommandData) {
        dbManager
                .execute { mapper -> mapper.insertSsmCommandLog(ssmCommandData) as Unit }
    }

    override fun updateSsmCommandOutcome(entity: Entity, entityId: String, operation: String, outcome: SsmCommandData.SsmOutcome, message: String) {
        dbManager
                .execute { mapper ->
                    mapper.updateSsmCommandLog(entity.name, entityId, operation, outcome.name, message)
                            as Unit
                }
    }

    /**
     * Unlike the other find methods, returns null when no log matches instead of throwing.
     */
    override fun loadSsmCommandLog(entity: Entity, entityId: String, operation: String): SsmCommandData? = dbManager
            .find<SsmCommandData> { mapper ->
                mapper.loadSsmCommandLog(entity.name, entityId, operation)
            }

    /**
     * Only commands whose outcome is RUNNING for this cluster are returned.
     */
    override fun listRunningSsmCommands(clusterId: String): List<SsmCommandData> = dbManager
            .list<SsmCommandData> { mapper ->
                mapper.loadSsmCommandsByClusterAndOutcome(clusterId, SsmCommandData.SsmOutcome.RUNNING)
            }

    override fun deleteSsmCommandLog(entity: Entity, entityId: String, operation: String) {
        dbManager.execute { mapper ->
            mapper.deleteSsmCommandLog(entity.name, entityId, operation)
        }
    }

    override fun listJobs(filter: JobFilter): List<JobInfo> = dbManager
            .list<JobInfo> { mapper -> mapper.loadJobs(filter) }

    /**
     * Upsert: tries an insert first and, when it fails as a duplicate of HPC_JOB_PK, updates the
     * existing job instead; other failures propagate.
     */
    override fun addOrUpdateJob(job: JobInfo) {
        dbManager.execute { mapper ->
            log.debug("addOrUpdateJob jobId = ${job.jobId}")
            try {
                mapper.insertJob(job)
            } catch (ex: PersistenceException) {
                if (ex.duplicateEntry("HPC_JOB_PK")) {
                    mapper.updateJob(job)
                } else {
                    throw ex
                }
            }
        }
    }

    /**
     * True only when the cause is an SQLIntegrityConstraintViolationException and the message
     * names the constraint or contains "Duplicate entry"; a null message gives false. Example: a
     * cause of that type with message "Duplicate entry 'x' for key 'PRIMARY'" matches any
     * constraint name.
     */
    internal fun PersistenceException.duplicateEntry(constraintName: String): Boolean = cause is SQLIntegrityConstraintViolationException
            && message?.let { message -> message.contains(constraintName) || message.contains("Duplicate entry") } ?: false

    override fun updateJob(job: JobInfo) = dbManager
            .execute { mapper -> mapper.updateJob(job) as Unit }

    /**
     * The mapper takes jobId before clusterId, the reverse of this method's parameters.
     */
    override fun findJob(clusterId: String, jobId: String): JobInfo = dbManager
            .find<JobInfo> { mapper -> mapper.loadJob(jobId, clusterId) }
            ?: throw EntityNotFoundException("Job", "cluster=$clusterId, job=$jobId")

    private fun currentTime(): CurrentTime = CurrentTime
}
