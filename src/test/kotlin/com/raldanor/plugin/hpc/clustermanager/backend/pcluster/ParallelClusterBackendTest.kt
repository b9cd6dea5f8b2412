package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.google.gson.Gson
import com.raldanor.plugin.hpc.HpcTestUtils
import com.raldanor.plugin.hpc.TestStorage
import com.raldanor.plugin.hpc.applicationmanager.DefaultApplicationManager
import com.raldanor.plugin.hpc.clustermanager.DefaultClusterManager
import com.raldanor.plugin.hpc.clustermanager.backend.DefaultHpcBackendFactory
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.CommandFailureException
import com.raldanor.plugin.hpc.clustermanager.rules.DefaultRuleManager
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState.PENDING
import com.raldanor.plugin.hpc.common.model.ApplicationState.PREPARING_REMOTE
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTED
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTING
import com.raldanor.plugin.hpc.common.model.ApplicationState.WAITING_FOR_SUBMISSION
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SpoolerInputData
import com.raldanor.plugin.hpc.common.model.SpoolerStatus
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.remoteuser.SingleUserAsRemoteUserMapper
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/**
 * The ParallelCluster backend with Slurm over SSM, against the stand-ins of stubs/: the `pcluster`
 * command (put on the test PATH by the pom), the AWS endpoints (STS, SSM, S3) of AwsStandIn, whose
 * SSM commands run on this host as the head node, with the `aws`, `sudo` and Slurm stand-ins.
 * The head node keeps applications in /home/<remote user>/.ef, here for the user running the test.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ParallelClusterBackendTest {

    private val tmp = Files.createTempDirectory("hpc-pcluster").toFile()
    private val stubs = File(System.getProperty("user.dir"), "stubs").absoluteFile
    private val user = System.getProperty("user.name")
    private val headNodeData = File("/home/$user/.ef")
    // the first head node folder that the test makes, removed when done
    private val madeByTest = generateSequence(headNodeData) { it.parentFile }.takeWhile { !it.exists() }.lastOrNull()
    private val log = HpcTestUtils.log()
    private lateinit var aws: Process
    private lateinit var endpoint: String
    // the applications whose data the portal scheduler copies later
    private val scheduled = mutableListOf<String>()

    private val container = object : PluginContainer {
        private val storage = TestStorage.storage
        private val backendFactory = DefaultHpcBackendFactory(this)
        private val clusterManager = DefaultClusterManager(this, DefaultRuleManager(this))
        private val applicationManager = DefaultApplicationManager(this)
        private val serviceExecutor = object : ServiceExecutor {
            override fun execute(sdf: String, uri: String, parameters: Map<String, String>) = error("not called")

            // run.bash.command: the command, after its environment script, in the portal user's shell
            override fun executeAsUser(user: String, sdf: String, uri: String, parameters: Map<String, String>): String {
                val script = parameters["env_script_content"]?.let { String(Base64.getDecoder().decode(it)) }.orEmpty()
                val result = ShellCommand.execBash(mapOf("PATH" to "$stubs/aws/bin:${System.getenv("PATH")}", "AWS_ENDPOINT_URL" to endpoint),
                    script + parameters.getValue("command"))
                check(result.exitValue == 0) { "run.bash.command failed: ${result.stderr}" }
                return result.stdout
            }

            override fun executeAsynchronously(serviceLocation: String, serviceName: String, parameters: Map<String, String>) {
                check(serviceName == "//parallelcluster.actions/application.copyDataFromLocal")
                scheduled += parameters.getValue("application_id")
            }
        }
        private val spoolerManager = object : SpoolerManager {
            override fun setSpoolerStatus(spoolerUri: String, spoolerStatus: SpoolerStatus) {}
        }
        override fun clusterManager() = clusterManager
        override fun backendFactory() = backendFactory
        override fun applicationManager() = applicationManager
        override fun spoolerManager() = spoolerManager
        override fun storage() = storage
        override fun serviceExecutor() = serviceExecutor
        override fun currentUser() = "alice"
        override fun environment() = mapOf("EF_TEMP_ROOT" to "$tmp/ef", "HPCC_SLURM_BIN_PATH" to "$stubs/headnode/slurm/bin",
            "HPCC_SSM_OUTPUT_MAX_LENGTH" to "100")
        override fun log() = log
    }
    private val storage = container.storage()
    private val clusters = container.clusterManager()
    private val applications = container.applicationManager()
    private val cluster by lazy { readyCluster() }

    @BeforeAll
    fun init() {
        // the pom puts the stand-ins first on the PATH of the tests: the real commands never run
        assertEquals("$stubs/pcluster/pcluster\n$stubs/aws/bin/aws", ShellCommand.execBash(command = "command -v pcluster aws").stdout.trim())
        val awsFiles = File(tmp, "aws").apply { mkdirs() }
        File(awsFiles, "credentials").writeText("[default]\naws_access_key_id = ${UUID.randomUUID()}\naws_secret_access_key = ${UUID.randomUUID()}\n")
        File(awsFiles, "config").writeText("[default]\n")
        aws = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "$stubs/aws/AwsStandIn.java")
            .redirectError(File(tmp, "aws-stand-in.log"))
            .apply {
                environment()["PATH"] = "$stubs/headnode/bin:$stubs/aws/bin:${System.getenv("PATH")}"
                environment()["SLURM_STAND_IN_HOME"] = "$tmp/slurm"
            }
            .start()
        endpoint = "http://127.0.0.1:" + aws.inputStream.bufferedReader().readLine().substringAfter("port ")
        System.setProperty("aws.endpointUrl", endpoint)
        System.setProperty("aws.sharedCredentialsFile", "$awsFiles/credentials")
        System.setProperty("aws.configFile", "$awsFiles/config")
        storage.addTemplate(TemplateData("pc-template", "Lab", mapOf("type" to "ParallelCluster3", "profileName" to "default",
            "bucketArn" to "arn:aws:s3:::hpc-data", "ssmRoleArn" to "$ROLE/ssm", "s3RoleArn" to "$ROLE/s3",
            "pclusterRoleArn" to "$ROLE/pcluster", "config" to CONFIG)))
    }

    @AfterAll
    fun close() {
        aws.destroy()
        tmp.deleteRecursively()
        madeByTest?.deleteRecursively()
            ?: storage.listApplications().forEach { File(headNodeData, "applications/${it.id}").deleteRecursively() }
    }

    private fun job() = JobInputData("normal", "job", "", "out", "err", "", "", "", "bash", "echo \$GREETING", "")

    // pcluster create-cluster and list-clusters, then describe-cluster
    private fun readyCluster(): ClusterData {
        val id = clusters.scheduleClusterForCreation("pc-template",
            mapOf("clusterName" to "Lab", "userMode" to SingleUserAsRemoteUserMapper(user).toJsonString())).id
        clusters.refreshClusters()
        assertEquals(ClusterState.CREATING, storage.findCluster(id).state)
        return clusters.updateAndGetClusterData(id).also { assertEquals(ClusterState.READY, it.state) }
    }

    @Test
    fun clusterCreatedDescribedAndDeleted() {
        val cluster = readyCluster()
        val options = Gson().fromJson(storage.findCluster(cluster.id).options, ParallelCluster.ParallelClusterOptions::class.java)
        assertTrue(options.instanceId!!.startsWith("i-"))
        assertTrue(options.cloudformationStackArn!!.startsWith("arn:aws:cloudformation:eu-west-1:"))

        clusters.scheduleClusterForDeletion(cluster.id)
        clusters.refreshClusters()
        assertEquals(ClusterState.DELETING, storage.findCluster(cluster.id).state)
        clusters.refreshClusters()
        assertEquals(ClusterState.DELETED, storage.findCluster(cluster.id).state)
    }

    @Test
    fun applicationDataGoesToTheHeadNodeAndItsJobIsSubmitted() {
        val spooler = File(tmp, "spooler").apply { mkdirs() }
        File(spooler, "input.txt").writeText("data")
        val application = applications.start(ApplicationInput(cluster.id, "alice",
            SpoolerInputData("spooler://1", "1", spooler.path, mapOf()), job(), mapOf("GREETING" to "hello")))

        val states = mutableListOf(storage.findApplication(application.id).state)
        repeat(6) {
            // the portal scheduler runs //parallelcluster.actions/application.copyDataFromLocal
            scheduled.removeAll { id ->
                val app = storage.findApplication(id)
                container.backendFactory().backend(storage.findCluster(app.clusterId).backendName).copyDataFromLocal(app)
                true
            }
            clusters.refreshJobs()
            applications.refreshApplications()
            states += storage.findApplication(application.id).state
        }
        assertEquals(listOf(PENDING, PREPARING_REMOTE, WAITING_FOR_SUBMISSION, SUBMITTING, SUBMITTED), states.distinct())

        // local -> S3 -> head node
        val remote = File(headNodeData, "applications/${application.id}")
        assertEquals("data", File(remote, "spooler/input.txt").readText())
        assertTrue(File(remote, "job/environment.sh").readText().contains("export GREETING='hello'\necho \$GREETING"))
        val backend = container.backendFactory().backend(cluster.backendName)
        assertEquals(listOf("input.txt"), backend.browseRspooler(storage.findApplication(application.id), ".", "name").map { it.name })

        // the job that sbatch reported, read back by scontrol through S3 as its line is longer than 100
        val job = storage.listJobs { applicationIds = listOf(application.id) }.single()
        assertEquals(storage.findApplication(application.id).jobId(), job.jobId)
        assertEquals("Pending", job.status.efStatus)
        assertEquals(listOf("job", "normal", "$remote/spooler", "$remote/job/environment.sh", "$remote/spooler/out"),
            job.jobData!!.let { listOf(it.jobName, it.queue, it.workDir, it.command, it.stdout) })
    }

    @Test
    fun failedSsmCommandIsACommandFailure() {
        val application = ApplicationData("no-data", "alice", SpoolerData("spooler://2", "2", tmp.path), SUBMITTED, mapOf(),
            job(), cluster.id, user)
        val backend = container.backendFactory().backend(cluster.backendName)

        val failure = assertThrows<CommandFailureException> { backend.browseRspooler(application, "results", "name") }
        assertTrue(failure.message!!.contains("No such file or directory"), failure.message)
    }

    private companion object {
        const val ROLE = "arn:aws:iam::123456789012:role"
        val CONFIG = """
            Region: eu-west-1
            Scheduling:
              Scheduler: slurm
              SlurmQueues:
              - Name: normal
        """.trimIndent()
    }
}
