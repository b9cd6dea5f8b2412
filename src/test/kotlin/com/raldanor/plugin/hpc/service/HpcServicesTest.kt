/*
 * Starts one portal for the whole class, makes Timer scheduling run tasks inline and seeds
 * template t1 before any test. Every call goes through run, which binds the user to the HTTP
 * authority and marks the context as scheduled. It then passes the options as request parameters
 * and returns the result XML as text. hpc and admin wrap run and fail on any ef:error. The main
 * test walks one cluster through creation, refresh, sharing, submission, job actions, remote
 * spooler copy and deletion, so its steps depend on their order.
 */
package com.raldanor.plugin.hpc.service

import com.ef.EfUtils
import com.ef.XMLUtils
import com.raldanor.common.RaldaNor
import com.raldanor.common.User
import com.raldanor.common.context.ContextUtils
import com.raldanor.common.service.ServiceDefinitionStore
import com.raldanor.common.service.SpoolerRepository
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.TestStorage
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.remoteuser.LocalUserAsRemoteUserMapper
import com.raldanor.server.SynthesizedExecutionEnvironment
import com.raldanor.test.Portal
import io.mockk.every
import io.mockk.mockk
import io.mockk.mockkConstructor
import io.mockk.unmockkConstructor
import java.io.File
import java.util.Base64
import java.util.Properties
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
 * The HPC services of the portal through their SDF actions, behind the licence check, on Derby
 * storage and the mock backend: the administrator makes a cluster from a template, a user submits
 * an application that the refresh triggers move on, and works with its jobs and remote spooler.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HpcServicesTest {

    /**
     * Set in start and shared by all tests, since the class keeps one instance.
     */
    private lateinit var portal: Portal

    @BeforeAll
    fun start() {
        portal = Portal.start("ef.triggers.init.delay=0\n")
        // the mock backend's one minute delays are taken at once, whichever thread runs the refresh
        mockkConstructor(Timer::class)
        every { anyConstructed<Timer>().schedule(any<TimerTask>(), any<Long>()) } answers { firstArg<TimerTask>().run() }
        // The config declares a Slurm queue named normal, the queue the submission below asks for.
        TestStorage.storage.addTemplate(TemplateData("t1", "Mock", mapOf("type" to "ParallelCluster3", "backend" to "mock",
            "profileName" to "default", "bucketArn" to "arn:aws:s3:::bucket", "ssmRoleArn" to "ssm", "s3RoleArn" to "s3",
            "pclusterRoleArn" to "pcluster", "config" to "Region: eu-west-1\nScheduling:\n  Scheduler: slurm\n  SlurmQueues:\n  - Name: normal")))
    }

    @AfterAll
    fun stop() {
        // Removes the Timer constructor mock before the portal shuts down.
        unmockkConstructor(Timer::class)
        portal.close()
    }

    /**
     * Runs a service of an HPC SDF as the user logged in over http, as the scheduler does, so that
     * the services it calls in turn (run.bash.command) skip the licence too; returns the result.
     */
    private fun run(sdf: String, user: String, uri: String, vararg options: String): String {
        // The SDF path is resolved under the portal's ef root, and the service is looked up by its
        // uri.
        val info = portal.locate(ServiceDefinitionStore::class.java).getService(portal.efRoot.resolve(sdf).toString(), uri)
        // The user is bound to, and acts under, the web server HTTP authority, as a login over
        // http would be.
        val logged = User(user).apply { bind(User.WEBSERVER_HTTP_AUTHORITY); use(User.WEBSERVER_HTTP_AUTHORITY) }
        SynthesizedExecutionEnvironment(logged, info).use { env ->
            env.request.setParameter("_uri", uri)
            ContextUtils.getContext().setScheduledContext(true)
            // Options come as name, value, name, value; chunked(2) pairs them, so their count must
            // be even.
            options.toList().chunked(2).forEach { (name, value) -> env.request.setParameter(name, value) }
            return XMLUtils.nodeToString(portal.locate(RaldaNor::class.java).execute(uri, env.request))
        }
    }

    /**
     * Fails with the whole output as the message when the service answered with ef:error.
     */
    private fun hpc(user: String, service: String, vararg options: String) =
        run(HPC, user, "//com.raldanor.hpc/$service", *options).also { assertTrue(!it.contains("ef:error"), it) }

    private fun admin(service: String, vararg options: String) = hpc("efadmin", service, *options)

    /** The refresh of the clusters and applications, fired by the scheduler. */
    private fun refreshApplications() = portal.fireSystemTrigger("hpc.refresh.applications")

    /**
     * Finds the first tag whose name ends in element, with any prefix such as ns:, followed by a
     * space. It returns the quoted value of name on that tag, and the !! fails the test when
     * nothing matches.
     */
    private fun attribute(xml: String, element: String, name: String) =
        Regex("<[\\w:]*$element [^>]*$name=\"([^\"]*)\"").find(xml)!!.groupValues[1]

    @Test
    fun aClusterFromATemplateRunsAnApplicationUntilItIsDeleted() {
        assertTrue(admin("list.templates").contains("id=\"t1\""))
        // user_mode takes the mapper's JSON, here the mapper that keeps each local user's name
        // remotely.
        assertTrue(admin("create.cluster", "template_id", "t1", "cluster_name", "Lab", "user_mode",
            LocalUserAsRemoteUserMapper().toJsonString()).contains("Creation of Lab scheduled."))
        val cluster = attribute(admin("list.clusters"), "cluster", "id")
        // Creation is only scheduled, and the refresh trigger brings the cluster to READY, checked
        // below.
        refreshApplications()
        admin("rename.cluster", "cluster_id", cluster, "cluster_name", "Lab")
        // The acl is a comma list; the listing shows team2 without the blank as an applications
        // allow entry.
        admin("share.cluster", "cluster_id", cluster, "acl", "team1, team2")
        val clusters = admin("list.clusters")
        assertTrue(clusters.contains("label=\"Lab\"") && clusters.contains("state=\"READY\"")
            && clusters.contains("allow-to[applications:team2]"), clusters)
        assertTrue(admin("list.cluster.rules").contains("id=\"$cluster\""))

        val hosts = hpc("alice", "list.hosts", "cluster_id", cluster)
        assertTrue(hosts.contains("name=\"host1\"") && hosts.contains("name=\"host2\""), hosts)
        // An empty cluster_id is accepted and still lists a queue named special.
        assertTrue(hpc("alice", "list.queues", "cluster_id", "").contains("name=\"special\""))
        assertTrue(hpc("alice", "list.hosts.status.chart", "cluster_id", cluster).contains("grid.list.hosts.chart.xsl"))

        // a spooler of alice's, as an application's form makes it
        val spoolers = portal.locate(SpoolerRepository::class.java)
        // The submit service's definition gives the spooler type, so alice's spooler is made as
        // the application form would make it.
        val info = portal.locate(ServiceDefinitionStore::class.java).getService(portal.efRoot.resolve(HPC).toString(),
            "//com.raldanor.hpc/submit.application")
        val spooler = spoolers.create(info.spooler, User("alice"))
        val dir = spooler.workingDirectory
        // EF_REUSE_SPOOLER points the submission at that spooler, and hpc__ef_submit_cluster picks
        // the cluster. The empty options are passed explicitly.
        val submitted = hpc("alice", "submit.application", "EF_REUSE_SPOOLER", spooler.uri, "application_spooler_uri", spooler.uri,
            "hpc__ef_submit_cluster", cluster, "queue", "normal", "jobname", "job", "project", "", "stdout", "out", "stderr", "err",
            "resource", "", "host", "", "submitopts", "", "command_type", "bash", "command", "run.sh", "input", "")
        assertTrue(submitted.contains("ef:redirect"), submitted)
        // The spooler records the cluster id in its .cluster file.
        assertEquals(cluster, File(dir, ".cluster").readText().trim())
        // run.bash.command as the plug-in calls it with an application's environment script
        assertTrue(run(ACTIONS, "alice", "//hpc.actions/run.bash.command", "command", "echo \$GREETING", "env_script_content",
            Base64.getEncoder().encodeToString("export GREETING=hello\n".toByteArray())).contains(">hello"))
        val application = attribute(hpc("alice", "spooler.jobs", "hpc_spoolerdir", dir.path), "job", "id")
        val actions = hpc("alice", "list.job.actions", "cluster_id", cluster, "job_id", application)
        assertTrue(actions.contains("invoke-service") && actions.contains(">Kill<"), actions)

        // Refreshes move the application on, each timed delay running at once through the mocked
        // Timer. The jobs refresh then reads its jobs.
        repeat(4) { refreshApplications() }
        portal.fireSystemTrigger("hpc.refresh.jobs")
        assertEquals(ApplicationState.SUBMITTED, TestStorage.storage.findApplication(application.removePrefix("app://")).state)
        val job = attribute(hpc("alice", "list.jobs", "cluster_id", cluster), "job", "id")
        // The hold goes through the job actions SDF and shows up as Suspended in job.info.
        run(JOB_ACTIONS, "alice", "//grid.hpc.job.actions/job.action", "cluster_id", cluster, "job_id", job, "action_name", "hold")
        assertTrue(hpc("alice", "job.info", "cluster_id", cluster, "job_id", job).contains("ef=\"Suspended\""))

        // The vroot of the remote spooler is read from the .rspooler file.
        val vroot = File(dir, ".rspooler").readText().trim()
        assertTrue(hpc("alice", "browse.rspooler", "hpc_vroot", vroot, "hpc_path", "/", "sort_by", "name").contains("name=\"fileName\""))
        hpc("alice", "copy.to.local.spooler", "hpc_vroot", vroot, "hpc_path", "/", "file_names", "fileName", "hpc_spoolerdir", dir.path)
        assertEquals(1024, File(dir, "fileName").length())

        // Deletion is scheduled too, and only the next refresh turns the cluster DELETED.
        admin("delete.cluster", "cluster_id", cluster)
        refreshApplications()
        assertTrue(admin("cluster.info", "cluster_id", cluster).contains("state=\"DELETED\""))
    }

    @Test
    fun aMissingOptionOrUserGivesThePluginsError() {
        // list.jobs without cluster_id returns the plug-in's null check as an ef:error in the XML
        // instead of throwing.
        val missing = run(HPC, "alice", "//com.raldanor.hpc/list.jobs")
        assertTrue(missing.contains("ef:error") && missing.contains("cluster_id should not be null"), missing)
        // the portal always sets EF_USER: a scriptlet environment without it is refused at once
        val noUser = mockk<ScriptletEnvironment>(relaxed = true) { every { environment } returns Properties() }
        assertEquals("EF_USER should not be null", assertThrows<IllegalArgumentException> { Service(noUser).listClusters() }.message)
    }

    /**
     * SDF paths, relative to the portal's ef root.
     */
    private companion object {
        const val HPC = "plugins/hpc/WEBAPP/lib/xml/com.raldanor.hpc.xml"
        const val ACTIONS = "plugins/hpc/lib/xml/hpc.actions.xml"
        const val JOB_ACTIONS = "plugins/hpc/WEBAPP/lib/xml/grid.hpc.job.actions.xml"
    }
}
