/*
 * Turns Slurm node text made of key=value words into HostData records, one per line that contains
 * "NodeName". parse splits each such line into a field map with parseFields. It then fills the
 * core counts, maps the State value to a coarse status through the state sets, and builds a fixed
 * list of four resources. Missing or non-numeric numbers become 0, and missing text fields become
 * "-".
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.HostUsage
import org.apache.avalon.framework.logger.Logger

class HostsInfoParser(private val log: Logger) {

    companion object {
        /**
         * Each set is matched against the whole State string exactly. The sets do not overlap, so
         * a state such as "DOWN", or any combination not listed, ends up as "unavailable".
         */
        private val OK_SLURM_STATES: Set<String> = setOf("IDLE", "MIXED", "IDLE+CLOUD", "MIXED#+CLOUD",
            "MIXED+CLOUD", "MIXED+CLOUD+POWER")
        private val CLOSED_SLURM_STATES: Set<String> = setOf("MAINT", "RESERVED", "IDLE+DRAIN")
        private val BUSY_SLURM_STATES: Set<String> = setOf("ALLOCATED", "ALLOCATED+", "COMPLETING",
            "ALLOCATED+CLOUD", "ALLOCATED#+CLOUD")
        private val REGISTERED_SLURM_STATES: Set<String> = setOf("IDLE+CLOUD+POWER", "IDLE#+CLOUD",
            "IDLE+CLOUD+POWERING_DOWN", "IDLE+CLOUD+POWERED_DOWN")
    }

    /**
     * Each node must sit on a single line, since other lines are skipped. Empty input gives an
     * empty list. Both coreCount and coreCountMax come from CPUTot, and usage comes from CPUAlloc.
     */
    fun parse(
        result: String,
        clusterId: String
    ): List<HostData> {
        val hostsInfo = mutableListOf<HostData>()
        result.lines()
            .filter { it.contains("NodeName") }
            .forEach { line ->
                val fields = parseFields(line)
                val hostData = HostData(
                    name = fields.getOrDefault("NodeName", "-"),
                    clusterId = clusterId,
                    coreCount = fields.getOrDefault("CPUTot", "0").toIntOrNull() ?: 0,
                    status = hostStatusFromSlurmState(fields.getOrDefault("State", "-")),
                    resources = hostResources(fields),
                    coreCountMax = fields.getOrDefault("CPUTot", "0").toIntOrNull() ?: 0,
                    usage = HostUsage(
                        fields.getOrDefault("CPUAlloc", "0").toIntOrNull() ?: 0
                    )
                )
                hostsInfo.add(hostData)
            }
        return hostsInfo
    }

    /**
     * The list always holds Features, tmp, mem and r1m, in that order.
     */
    private fun hostResources(fields: HashMap<String, String>): MutableList<HostResource> {
        val resources = mutableListOf<HostResource>()

        resources.add(parseFeatures(fields))
        resources.add(parseTempMemory(fields))
        resources.add(parseMemory(fields))
        resources.add(parseCpuLoad(fields))
        return resources
    }

    private fun parseFeatures(fields: HashMap<String, String>): HostResource {
        // Features is preferred over ActiveFeatures, and "-" is used when neither is present.
        val features = fields.getOrDefault("Features", fields.getOrDefault("ActiveFeatures", "-"))
        return HostResource(name = "Features", value = features)
    }

    private fun parseTempMemory(fields: HashMap<String, String>): HostResource {
        return HostResource(name = "tmp", value = fields.getOrDefault("TmpDisk", "0"))
    }

    private fun parseMemory(fields: HashMap<String, String>): HostResource {
        val realMemory = fields.getOrDefault("RealMemory", "0").toIntOrNull() ?: 0
        val allocatedMemory = fields.getOrDefault("AllocMem", "0").toIntOrNull() ?: 0
        // Available memory keeps the units of RealMemory, e.g. RealMemory=4000 and AllocMem=1000
        // give "3000". The max below is widened to Long first because 4000 * 2^20 = 4194304000
        // exceeds Int.
        val availableMemory = (realMemory - allocatedMemory).toString()
        // RealMemory is given in megabytes, the maximum is reported in bytes
        val maxMemory = (realMemory.toLong() * (1 shl 20)).toString()
        return HostResource(name = "mem", value = availableMemory, otherValues = mapOf("max" to maxMemory))
    }

    private fun parseCpuLoad(fields: HashMap<String, String>): HostResource {
        return HostResource(name = "r1m", value = fields.getOrDefault("CPULoad", "0"))
    }

    private fun hostStatusFromSlurmState(slurmState: String): HostStatus {
        val convertedStatus = convertSlurmState(slurmState)
        // The converted status fills the first three fields, and the raw Slurm state is kept as
        // the fourth.
        return HostStatus(convertedStatus, convertedStatus, convertedStatus, slurmState)
    }

    private fun convertSlurmState(slurmState: String): String {
        return when {
            OK_SLURM_STATES.contains(slurmState) -> "ok"
            CLOSED_SLURM_STATES.contains(slurmState) -> "closed"
            BUSY_SLURM_STATES.contains(slurmState) -> "busy"
            REGISTERED_SLURM_STATES.contains(slurmState) -> "registered"
            else -> "unavailable"
        }
    }

    private fun parseFields(line: String): HashMap<String, String> {
        val fields = hashMapOf<String, String>()
        // Runs of spaces give empty words, which are dropped along with any word lacking "=", so
        // the extra words of a value that contains spaces are lost. A repeated key keeps its last
        // value.
        line.split(" ").filter { it.contains("=") }.forEach {
            val field = it.split("=")
            val key = field[0].trim()
            val value = field[1].trim()
            fields.put(key, value)
        }
        return fields
    }
}
