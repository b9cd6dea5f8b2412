package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.HpcTestUtils
import com.raldanor.plugin.hpc.TestStorage
import com.raldanor.plugin.hpc.applicationmanager.DefaultApplicationManager
import com.raldanor.plugin.hpc.clustermanager.backend.DefaultHpcBackendFactory
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.rules.DefaultRuleManager
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState.COMPLETED
import com.raldanor.plugin.hpc.common.model.ApplicationState.PENDING
import com.raldanor.plugin.hpc.common.model.ApplicationState.PREPARING_REMOTE
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTED
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTING
import com.raldanor.plugin.hpc.common.model.ApplicationState.WAITING_FOR_SUBMISSION
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SpoolerInputData
import com.raldanor.plugin.hpc.common.model.SpoolerStatus
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.model.TemplateInfo
import com.raldanor.plugin.hpc.common.remoteuser.LocalUserAsRemoteUserMapper
import io.mockk.every
import io.mockk.mockk
import io.mockk.mockkConstructor
import io.mockk.unmockkConstructor
import io.mockk.verify
import java.io.File
import java.nio.file.Files
import java.util.Timer
import java.util.TimerTask
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/**
 * Cluster and application managers driving mock clusters through their states, on Derby storage,
 * with the portal services played by the shell (run.bash.command) and by recorders.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MockClusterManagersTest {

    private val tmp = Files.createTempDirectory("hpc").toFile()
    private val log = HpcTestUtils.log()
    private val spoolerStatuses = mutableMapOf<String, SpoolerStatus>()

    private val container = object : PluginContainer {
        private val storage = TestStorage.storage
        private val backendFactory = DefaultHpcBackendFactory(this)
        private val clusterManager = DefaultClusterManager(this, DefaultRuleManager(this))
        private val applicationManager = DefaultApplicationManager(this)
        private val serviceExecutor = mockk<ServiceExecutor>(relaxed = true).apply {
            every { executeAsUser(any(), any(), "//hpc.actions/run.bash.command", any()) } answers {
                ShellCommand.execBash(command = arg<Map<String, String>>(3).getValue("command")).stdout
            }
        }
        private val spoolerManager = object : SpoolerManager {
            override fun setSpoolerStatus(spoolerUri: String, spoolerStatus: SpoolerStatus) {
                spoolerStatuses[spoolerUri] = spoolerStatus
            }
        }
        override fun clusterManager() = clusterManager
        override fun backendFactory() = backendFactory
        override fun applicationManager() = applicationManager
        override fun spoolerManager() = spoolerManager
        override fun storage() = storage
        override fun serviceExecutor() = serviceExecutor
        override fun currentUser() = "alice"
        override fun environment() = mapOf("EF_TEMP_ROOT" to tmp.path, "HPCC_COMPLETED_APPLICATION_TTL" to "0")
        override fun log() = log
    }
    private val storage = container.storage()
    private val clusters = container.clusterManager()
    private val applications = container.applicationManager()

    @BeforeAll
    fun init() {
        // The mock moves clusters on after a one minute delay: here at once
        mockkConstructor(Timer::class)
        every { anyConstructed<Timer>().schedule(any<TimerTask>(), any<Long>()) } answers { firstArg<TimerTask>().run() }
        // A ParallelCluster cluster without its options fails in every refresh
        storage.addCluster(ClusterData("broken", "Broken", ClusterState.READY, "ParallelCluster3_slurm", "SLURM", listOf(),
            AclData(AclData.AclPriority.ALLOW, listOf()), LocalUserAsRemoteUserMapper()))
        storage.addApplication(ApplicationData("broken-app", "alice", SpoolerData("spooler://broken", "broken", tmp.path),
            SUBMITTED, mapOf(), job(), "broken", "alice"))
        storage.addTemplate(TemplateData("mock-template", "Mock", mapOf("type" to "ParallelCluster3", "backend" to "mock",
            "profileName" to "default", "bucketArn" to "arn:aws:s3:::bucket", "ssmRoleArn" to "ssm", "s3RoleArn" to "s3",
            "pclusterRoleArn" to "pcluster", "config" to CONFIG)))
    }

    @AfterAll
    fun close() {
        unmockkConstructor(Timer::class)
        tmp.deleteRecursively()
    }

    private fun job() = JobInputData("normal", "job", "", "out", "err", "", "", "", "bash", "run.sh", "")

    private fun readyCluster(): ClusterData {
        val cluster = clusters.scheduleClusterForCreation("mock-template", mapOf())
        assertEquals(ClusterState.WAITING_FOR_CREATION, storage.findCluster(cluster.id).state)
        clusters.refreshClusters()
        return clusters.describeCluster(cluster.id).also { assertEquals(ClusterState.READY, it.state) }
    }

    private fun stateAfter(clusterId: String, schedule: (String) -> Unit): ClusterState {
        schedule(clusterId)
        clusters.refreshClusters()
        return clusters.describeCluster(clusterId).state
    }

    @Test
    fun clusterFromTemplateThroughItsStates() {
        assertTrue(TemplateInfo(listOf("normal", "gpu")) in clusters.listTemplates())
        val cluster = readyCluster()
        assertEquals(listOf("host1", "host2"), clusters.listHosts(cluster.id).map { it.name })
        assertEquals(listOf("normal", "special"), clusters.listClusterQueues(cluster.id).map { it.name })
        // a ready cluster is a rule of its own
        assertEquals(cluster, clusters.findCluster(cluster.id))
        assertEquals(listOf("host1", "host2"), clusters.listRuleHosts(cluster.id).map { it.name })

        assertEquals(ClusterState.STOPPED, stateAfter(cluster.id, clusters::scheduleClusterForStop))
        assertThrows<EntityNotFoundException> { clusters.findCluster(cluster.id) }
        assertEquals(ClusterState.READY, stateAfter(cluster.id, clusters::scheduleClusterForStart))
        // Scheduling an update validates the template with the pcluster command: set the state instead
        assertEquals(ClusterState.READY, stateAfter(cluster.id) { storage.updateCluster(it, ClusterState.WAITING_FOR_UPDATE) })
        storage.getClusterTransitionTimeTo(cluster.id, ClusterState.UPDATING)
        assertEquals(ClusterState.DELETED, stateAfter(cluster.id, clusters::scheduleClusterForDeletion))
    }

    @Test
    fun applicationFromPreparingToCompletedThenDeleted() {
        val cluster = readyCluster()
        val spooler = File(tmp, "spooler").apply { mkdirs() }
        val application = applications.start(ApplicationInput(cluster.id, "alice",
            SpoolerInputData("spooler://1", "1", spooler.path, mapOf()), job(), mapOf()))
        assertEquals(cluster.id, File(spooler, ".cluster").readText().trim())

        val states = mutableListOf(storage.findApplication(application.id).state)
        repeat(4) {
            applications.refreshApplications()
            states += storage.findApplication(application.id).state
        }
        assertEquals(listOf(PENDING, PREPARING_REMOTE, WAITING_FOR_SUBMISSION, SUBMITTING, SUBMITTED), states)

        // the job ends
        val job = storage.listJobs { applicationIds = listOf(application.id) }.single()
        assertEquals(job.jobId, storage.findApplication(application.id).jobId())
        clusters.jobAction(cluster.id, listOf(job.jobId), JobAction.KILL)
        clusters.refreshJobs()
        assertEquals(COMPLETED, storage.findApplication(application.id).state)
        assertTrue(storage.findJob(cluster.id, job.jobId).lastUpdatedTime >= job.lastUpdatedTime)
        // a killed job ends in Exit, so its spooler has failed
        assertEquals(SpoolerStatus.Failed, spoolerStatuses["spooler://1"])
        // the other clusters were refreshed although the broken one failed
        verify { log.error("refreshJobs failed for cluster broken", any<Throwable>()) }

        // once its spooler is gone, a completed application whose TTL (0 here) expired is deleted
        spooler.deleteRecursively()
        Thread.sleep(5)
        applications.refreshApplications()
        assertThrows<EntityNotFoundException> { storage.findApplication(application.id) }
    }

    private companion object {
        val CONFIG = """
            Region: eu-west-1
            Scheduling:
              Scheduler: slurm
              SlurmQueues:
              - Name: normal
                ComputeResources:
                - Name: small
              - Name: gpu
        """.trimIndent()
    }
}
