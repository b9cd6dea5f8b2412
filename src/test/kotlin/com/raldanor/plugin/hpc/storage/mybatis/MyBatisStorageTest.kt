/*
 * Exercises the plug-in storage on embedded Derby. One test builds managers from
 * HpcStorageManagerFactory on a fresh database to check table creation. The others use the shared
 * TestStorage instance for clusters, templates, rules, applications, jobs and SSM command logs,
 * each on its own ids such as c1, a1 or c6. The tests fix which updates take effect, which keep
 * earlier rows, and what deletion takes along. find methods throw EntityNotFoundException, while
 * loadSsmCommandLog returns null.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.TestStorage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.AclData.AclPriority.ALLOW
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState.PENDING
import com.raldanor.plugin.hpc.common.model.ApplicationState.PREPARING
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTED
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTING
import com.raldanor.plugin.hpc.common.model.ApplicationState.VALIDATING
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState.READY
import com.raldanor.plugin.hpc.common.model.ClusterState.WAITING_FOR_DELETION
import com.raldanor.plugin.hpc.common.model.Entity.CLUSTER
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.SsmCommandData.SsmOutcome.RUNNING
import com.raldanor.plugin.hpc.common.model.SsmCommandData.SsmOutcome.SUCCESS
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.remoteuser.SingleUserAsRemoteUserMapper
import com.raldanor.storage.mybatis.ConnectionParameters
import java.io.File
import java.sql.DriverManager
import org.apache.avalon.framework.logger.NullLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * The plug-in's storage on embedded Derby, as the container sets it up from the ef.db.* settings.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MyBatisStorageTest {

    private lateinit var dir: File

    private val storage = TestStorage.storage
    /**
     * An allow list of one user, reused for clusters and rules.
     */
    private val acl = AclData(ALLOW, listOf("user:alice"))

    @BeforeAll
    fun init(@TempDir dir: File) {
        this.dir = dir
    }

    /**
     * Each name is its own embedded Derby database under the temp dir, with hpc as both user and
     * password.
     */
    private fun prm(name: String) = ConnectionParameters("jdbc:derby:${dir.path}/$name", "hpc", "hpc", DRIVER)

    private fun application(id: String, clusterId: String) = ApplicationData(id, "alice", SpoolerData("spooler://$id", id, "/tmp/$id"),
        PREPARING, mapOf("EF_USER" to "alice"), JobInputData("q", id, "p", "out", "err", "", "", "", "bash", "run.sh", ""),
        clusterId, "alice")

    /**
     * The state string is both the first and the third part of the JobStatus.
     */
    private fun job(jobId: String, application: ApplicationData, state: String) = JobInfo(application,
        SubmittedJobData(jobId, null, "job", "alice", "q", "p", 1L, null, null, JobStatus(state, "Running", state),
            "node1", "/work", "run.sh", null, "out", "err", ""))

    @Test
    fun tablesCreatedOnFirstUseOnly() {
        val factory = HpcStorageManagerFactory(NullLogger())
        val template = TemplateData("t0", "first", mapOf("region" to "eu"))
        // This first execute on an empty database creates the tables before inserting the row.
        factory.createDBManager(prm("first")).execute { it.insertTemplate(template) }

        DriverManager.getConnection(prm("first").dbUrl, "hpc", "hpc").use {
            // Reads TABLE_NAME row by row until next() returns false, all inside use before the
            // result set closes.
            val tables = it.metaData.getTables(null, null, "HPC_%", arrayOf("TABLE")).use { rs ->
                generateSequence { if (rs.next()) rs.getString("TABLE_NAME") else null }.toSet()
            }
            assertEquals(setOf("HPC_RULES", "HPC_CLUSTERS", "HPC_APPLICATIONS", "HPC_JOBS", "HPC_TEMPLATES",
                "HPC_EVENTS", "HPC_SSM_COMMANDS"), tables)
        }
        // a second manager on the same database finds the tables and their rows
        assertEquals(template, factory.createDBManager(prm("first")).find<TemplateData> { it.loadTemplate("t0") })
    }

    @Test
    fun clustersAndTheirEvents() {
        // From WAITING_FOR_DELETION, the later update to READY is a real transition with its own
        // event.
        val cluster = ClusterData("c1", "Cluster 1", WAITING_FOR_DELETION, "mock", "slurm", listOf("normal"), acl,
            SingleUserAsRemoteUserMapper("ec2-user"), "{\"region\":\"eu\"}")
        storage.addCluster(cluster)
        assertEquals(cluster, storage.findCluster("c1"))

        storage.updateClusterQueues("c1", listOf("normal", "gpu"))
        storage.updateClusterAcl("c1", AclData(ALLOW, listOf("group:hpc")))
        storage.renameCluster("c1", "Renamed")
        storage.updateCluster("c1", READY)
        val ready = storage.getClusterTransitionTimeTo("c1", READY)
        storage.updateCluster("c1", READY, "{}")
        // the event of a state already reached keeps its first time (duplicate key on HPC_EVENT_PK)
        assertEquals(ready, storage.getClusterTransitionTimeTo("c1", READY))
        // Queues, acl, label, state and options each changed through their own update; every other
        // field stays as added.
        assertEquals(cluster.copy(label = "Renamed", state = READY, queues = listOf("normal", "gpu"),
            acl = AclData(ALLOW, listOf("group:hpc")), options = "{}"), storage.listClusters().single { it.id == "c1" })

        storage.deleteCluster("c1")
        assertThrows<EntityNotFoundException> { storage.findCluster("c1") }
        // Deleting the cluster removes its events as well.
        assertThrows<EntityNotFoundException> { storage.getClusterTransitionTimeTo("c1", READY) }
    }

    @Test
    fun templatesAndRules() {
        storage.addTemplate(TemplateData("t1", "small", mapOf("size" to "1")))
        storage.renameTemplate("t1", "tiny")
        assertEquals(listOf(TemplateData("t1", "tiny", mapOf("size" to "1"))), storage.listTemplates().filter { it.id == "t1" })
        storage.deleteTemplate("t1")
        assertThrows<EntityNotFoundException> { storage.findTemplate("t1") }

        val rule = ClusterRuleData("r1", "Rule 1", acl, "com.example.Rule", "{\"cluster\":\"c1\"}")
        storage.addRule(rule)
        storage.addRule(rule.copy(id = "r2"))
        assertEquals(rule, storage.findRule("r1"))
        assertEquals(setOf("r1", "r2"), storage.listRules().map { it.id }.toSet())
        // Clears every rule in the storage, not only these two.
        storage.removeAllRules()
        assertTrue(storage.listRules().isEmpty())
    }

    @Test
    fun applicationStatesChangeOnlyFromTheExpectedStates() {
        val application = application("a1", "c2")
        storage.addApplication(application)
        assertEquals(application, storage.findApplication("a1"))
        assertEquals(listOf(application), storage.spoolerApplications("spooler://a1"))

        // The update applies only when the stored state is in the list. PREPARING matches here,
        // and the next call fails because the state is now PENDING.
        assertTrue(storage.updateApplicationState("a1", PENDING, listOf(PREPARING)))
        assertFalse(storage.updateApplicationState("a1", VALIDATING, listOf(PREPARING)))
        // This overload took effect although the object still says PREPARING and storage held
        // PENDING.
        assertTrue(storage.updateApplicationState(application, VALIDATING))
        // VALIDATING is not in [SUBMITTING], so neither the job id nor the state changes; the next
        // call allows VALIDATING and sets both.
        assertFalse(storage.updateJobIdAndState(application, "42", SUBMITTED, listOf(SUBMITTING)))
        assertTrue(storage.updateJobIdAndState(application, "42", SUBMITTED, listOf(VALIDATING, SUBMITTING)))
        storage.updateApplicationBackendOperation(application, "SUBMIT")

        assertEquals(application.copy(state = SUBMITTED, backendOperation = "SUBMIT", jobId = "42"),
            storage.listApplications().single { it.id == "a1" })
        assertEquals("42", storage.findApplication("a1").jobId())
        // Returns without throwing, because the PENDING change took effect.
        storage.getApplicationTransitionTimeTo("a1", PENDING)
        // only updates that took effect record their event
        assertThrows<EntityNotFoundException> { storage.getApplicationTransitionTimeTo("a1", SUBMITTED) }

        storage.deleteApplication("a1")
        assertThrows<EntityNotFoundException> { storage.findApplication("a1") }
    }

    @Test
    fun jobsFilteredByApplicationAndCluster() {
        val a3 = application("a3", "c3")
        val a4 = application("a4", "c4")
        listOf(job("1", a3, "PD"), job("2", a3, "R"), job("1", a4, "R"), JobInfo(a4)).forEach { storage.addOrUpdateJob(it) }
        // the same job again is an update (duplicate key on HPC_JOB_PK)
        val done = job("1", a3, "CD")
        storage.addOrUpdateJob(done)

        // Looked up by cluster c3 and job id, the row holds the CD state of the update.
        assertEquals(done, storage.findJob("c3", "1"))
        assertEquals(setOf("1", "2"), storage.listJobs { applicationIds = listOf("a3") }.map { it.jobId }.toSet())
        assertEquals(setOf("1", "app://a4"), storage.listJobs { clusterIds = listOf("c4") }.map { it.jobId }.toSet())
        // Both filters apply at once: a3 runs on c3, so only a4's job 1 on c4 passes.
        assertEquals(1, storage.listJobs { applicationIds = listOf("a3", "a4"); clusterIds = listOf("c4", "c5") }
            .count { it.jobId == "1" })
        // An empty id list matches nothing instead of lifting the filter.
        assertTrue(storage.listJobs { applicationIds = emptyList() }.isEmpty())

        storage.updateJob(done.copy(lastUpdatedTime = 7L))
        assertEquals(7L, storage.findJob("c3", "1").lastUpdatedTime)
        // Deleting an application takes its jobs with it.
        storage.deleteApplication("a3")
        assertThrows<EntityNotFoundException> { storage.findJob("c3", "2") }
    }

    @Test
    fun ssmCommandLogs() {
        // Two commands on cluster c6, REFRESH_JOBS and SUBMIT, both of which start out running.
        storage.addSsmCommandLog(SsmCommandData(CLUSTER, "c6", "REFRESH_JOBS", "c6", "cmd-1", "squeue", true))
        storage.addSsmCommandLog(SsmCommandData(CLUSTER, "c6", "SUBMIT", "c6", "cmd-2", "sbatch"))
        assertEquals(setOf("cmd-1", "cmd-2"), storage.listRunningSsmCommands("c6").map { it.commandId }.toSet())

        // The outcome is matched by entity, cluster id and operation, and the output jobs is
        // stored with it.
        storage.updateSsmCommandOutcome(CLUSTER, "c6", "REFRESH_JOBS", SUCCESS, "jobs")
        assertEquals(SsmCommandData(CLUSTER, "c6", "REFRESH_JOBS", "c6", "cmd-1", "squeue", true, SUCCESS, "jobs"),
            storage.loadSsmCommandLog(CLUSTER, "c6", "REFRESH_JOBS"))
        // Only SUBMIT still counts as running after the other's SUCCESS.
        assertEquals(listOf(RUNNING), storage.listRunningSsmCommands("c6").map { it.outcome })

        storage.deleteSsmCommandLog(CLUSTER, "c6", "REFRESH_JOBS")
        // A missing log gives null here rather than an exception.
        assertNull(storage.loadSsmCommandLog(CLUSTER, "c6", "REFRESH_JOBS"))
        // deleting the cluster drops its remaining logs
        storage.deleteCluster("c6")
        assertNull(storage.loadSsmCommandLog(CLUSTER, "c6", "SUBMIT"))
    }

    private companion object {
        /**
         * Derby's embedded driver, so the database runs inside the test JVM.
         */
        const val DRIVER = "org.apache.derby.jdbc.EmbeddedDriver"
    }
}
