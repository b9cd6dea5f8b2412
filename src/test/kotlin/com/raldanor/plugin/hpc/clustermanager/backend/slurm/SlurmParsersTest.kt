/*
 * Checks the Slurm side of the cluster manager against fixed text, with no cluster involved.
 * SlurmCommands builds quoted sbatch and scancel command lines. JobInfoParser, HostsInfoParser and
 * QueuesInfoParser turn raw scontrol and squeue output into job, host and queue models, and jobId
 * picks the id out of sbatch's reply. The host and queue parsers also take the cluster id, which
 * shows up as the second field of every QueueData.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.HpcTestUtils
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.QueueData
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The Slurm command lines, and the jobs, hosts and queues read from the output of Slurm 23 on a
 * ParallelCluster head node.
 */
class SlurmParsersTest {

    private val log = HpcTestUtils.log()

    @Test
    fun commandLinesQuoteTheirValuesAndLeaveOutBlankOptions() {
        // Each value is wrapped in single quotes, and an inner quote is written as '\'', so it's
        // becomes 'it'\''s'. The empty arguments add no option at all. The extra options string
        // --nodes=2 goes in unquoted, after the named options and just before the script.
        assertEquals("'/opt/slurm/bin/sbatch' --job-name='it'\\''s' --chdir='/home/bob/sp' --partition='normal' " +
            "--output='out.txt' --nodes=2 '/home/bob/job/environment.sh'",
            SlurmCommands.submitJob("it's", "/home/bob/job/environment.sh", "/opt/slurm/bin", "/home/bob/sp", "normal",
                "", "", "--nodes=2", "out.txt", ""))
        // scancel gets every id as its own quoted word, array task ids such as 13_2 included.
        assertEquals("'/opt/slurm/bin/scancel' '12' '13_2'", SlurmCommands.jobKill(listOf("12", "13_2"), "/opt/slurm/bin"))
    }

    @Test
    fun jobsFromScontrol() {
        // Each record is one line of key=value pairs. A value may hold spaces, as JobName=my job
        // comes back whole below.
        val jobs = JobInfoParser(log).parseMultiple("""
            JobId=12 JobName=my job UserId=bob(1001) GroupId=bob(1001) MCS_label=N/A Priority=4294901757 Nice=0 Account=(null) QOS=(null) JobState=RUNNING Reason=None Dependency=(null) Requeue=1 Restarts=0 BatchFlag=1 Reboot=0 ExitCode=0:0 RunTime=00:00:05 TimeLimit=UNLIMITED TimeMin=N/A SubmitTime=2024-03-01T10:00:00 EligibleTime=2024-03-01T10:00:00 StartTime=2024-03-01T10:00:02 EndTime=Unknown Deadline=N/A Partition=normal AllocNode:Sid=ip-10-0-0-1:4321 ReqNodeList=(null) ExcNodeList=(null) NodeList=normal-st-small-1 BatchHost=normal-st-small-1 NumNodes=1 NumCPUs=1 CPUs/Task=1 ReqB:S:C:T=0:0:*:* TRES=cpu=1,node=1,billing=1 Command=/home/bob/job.sh WorkDir=/home/bob StdErr=/home/bob/slurm-12.out StdIn=/dev/null StdOut=/home/bob/slurm-12.out Power=
            JobId=21 ArrayJobId=20 ArrayTaskId=1 JobName=array UserId=bob(1001) GroupId=bob(1001) Account=research JobState=TIMEOUT Reason=TimeLimit ExitCode=0:15 SubmitTime=2024-03-01T09:00:00 StartTime=2024-03-01T09:00:01 EndTime=2024-03-01T09:10:01 Partition=gpu NodeList=gpu-dy-g4-1 BatchHost=gpu-dy-g4-1 Command=/home/bob/array.sh WorkDir=/home/bob StdErr=/home/bob/a.err StdIn=/dev/null StdOut=/home/bob/a.out
        """.trimIndent())

        // An array task's id is ArrayJobId_ArrayTaskId, here 20_1, and its baseJobId is the
        // array's 20; a plain job has the same value in both.
        assertEquals(listOf("12", "20_1"), jobs.map { it.jobId })
        assertEquals(listOf("12", "20"), jobs.map { it.baseJobId })
        val (running, array) = jobs
        assertEquals("my job", running.jobName)
        assertEquals(JobStatus("RUNNING", "Running", "RUN"), running.status)
        // SubmitTime has no zone and is read as UTC, so it equals the millis of the same text with
        // Z.
        assertEquals(Instant.parse("2024-03-01T10:00:00Z").toEpochMilli(), running.submitTime)
        // EndTime=Unknown becomes null.
        assertEquals(null, running.endTime)
        // Account=(null) gives an empty project.
        assertEquals(listOf("bob", "normal", "", "normal-st-small-1", "/home/bob/slurm-12.out"),
            listOf(running.owner, running.queue, running.project, running.execHost, running.stdout))
        // TIMEOUT maps to Exit and EXIT beside its raw name, where RUNNING gave Running and RUN.
        assertEquals(JobStatus("TIMEOUT", "Exit", "EXIT"), array.status)
        assertEquals(listOf("research", "0:15", "TimeLimit"), listOf(array.project, array.exitCode, array.reason))
        // Output with no JobId record parses to null.
        assertEquals(null, JobInfoParser(log).parse("No jobs in the system"))
    }

    @Test
    fun hostsFromScontrol() {
        // The second node lacks many keys and has CPULoad=N/A; only its name and status are
        // checked.
        val hosts = HostsInfoParser(log).parse("""
            NodeName=normal-st-small-1 Arch=x86_64 CoresPerSocket=1 CPUAlloc=1 CPUEfctv=2 CPUTot=2 CPULoad=0.45 AvailableFeatures=static,t2.micro,small ActiveFeatures=static,t2.micro,small Gres=(null) NodeAddr=10.0.0.12 NodeHostName=normal-st-small-1 Version=23.02.7 OS=Linux 5.10.210-201.852.amzn2.x86_64 #1 SMP RealMemory=3891 AllocMem=1024 FreeMem=3012 Sockets=2 Boards=1 State=MIXED+CLOUD ThreadsPerCore=1 TmpDisk=0 Weight=1 Owner=N/A Partitions=normal CfgTRES=cpu=2,mem=3891M,billing=2 AllocTRES=cpu=1
            NodeName=normal-dy-small-1 CoresPerSocket=1 CPUAlloc=0 CPUTot=2 CPULoad=N/A AvailableFeatures=dynamic,t2.micro,small ActiveFeatures=dynamic,t2.micro,small NodeAddr=normal-dy-small-1 RealMemory=3891 AllocMem=0 State=IDLE+CLOUD+POWERED_DOWN TmpDisk=0 Partitions=normal
        """.trimIndent(), "c1")

        assertEquals(listOf("normal-st-small-1", "normal-dy-small-1"), hosts.map { it.name })
        val (static, dynamic) = hosts
        assertEquals(HostStatus("ok", "ok", "ok", "MIXED+CLOUD"), static.status)
        assertEquals(listOf(2, 2, 1), listOf(static.coreCount, static.coreCountMax, static.usage.usedCores))
        // Free memory is RealMemory minus AllocMem, 3891 - 1024 = 2867. Its max is RealMemory in
        // bytes, 3891 shl 20 = 3891 × 1048576. The resources come in this order: features, tmp,
        // mem, r1m.
        assertEquals(listOf(HostResource("Features", "static,t2.micro,small"), HostResource("tmp", "0"),
            HostResource("mem", "2867", mapOf("max" to "${3891L shl 20}")), HostResource("r1m", "0.45")), static.resources)
        // A powered-down cloud node (IDLE+CLOUD+POWERED_DOWN) is only registered, not ok.
        assertEquals("registered", dynamic.status.status)
    }

    @Test
    fun queuesFromScontrolAndSqueue() {
        // Both kinds of line come in one text: PartitionName lines describe the queues, and the
        // JobPartition lines are tallied into them.
        val queues = QueuesInfoParser(log).parse("""
            PartitionName=normal AllowGroups=ALL AllowAccounts=ALL AllowQos=ALL AllocNodes=ALL Default=YES QoS=N/A DefaultTime=NONE DisableRootJobs=NO ExclusiveUser=NO GraceTime=0 Hidden=NO MaxNodes=UNLIMITED MaxTime=UNLIMITED MinNodes=0 LLN=NO MaxCPUsPerNode=UNLIMITED Nodes=normal-dy-small-[1-10],normal-st-small-1 PriorityJobFactor=1 PriorityTier=1 RootOnly=NO ReqResv=NO OverSubscribe=NO OverTimeLimit=NONE PreemptMode=OFF State=UP TotalCPUs=22 TotalNodes=11 SelectTypeParameters=NONE JobDefaults=(null) DefMemPerNode=UNLIMITED MaxMemPerNode=UNLIMITED TRES=cpu=22,mem=42801M,node=11,billing=22
            PartitionName=gpu AllowGroups=ALL Default=NO Nodes=gpu-dy-g4-[1-4] State=INACTIVE TotalCPUs=16 TotalNodes=4
            JobPartition=normal JobState=RUNNING
            JobPartition=normal JobState=COMPLETING
            JobPartition=normal,gpu JobState=PENDING
            JobPartition=gpu JobState=SUSPENDED
        """.trimIndent(), "c1")

        // A job listed for normal,gpu counts in both queues. So normal gets one pending, two
        // running (RUNNING and COMPLETING) and no suspended job, and gpu gets one pending and one
        // suspended. State is lowercased, and TotalCPUs gives 22 and 16.
        assertEquals(listOf(QueueData("normal", "c1", "up", 22, 1, 2, 0), QueueData("gpu", "c1", "inactive", 16, 1, 0, 1)), queues)
    }

    @Test
    fun jobIdOfTheSubmission() {
        assertEquals("42", jobId(log, "sbatch: Verify job submission ...\nSubmitted batch job 42\n"))
        // Output without the Submitted batch job line is rejected with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { jobId(log, "sbatch: error: Batch job submission failed: Invalid account") }
    }
}
