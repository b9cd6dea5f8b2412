/*
 * Models each cluster lifecycle state as a singleton whose methods drive one periodic
 * reconciliation pass between stored cluster records and the ParallelCluster backend. The
 * companion refresh runs two phases over the same cluster list. First, process runs on every
 * cluster's stored state: waiting states run their pending backend operation, and DELETED purges
 * expired records. Then clusterList is called once per profile, region and role group, and each
 * cluster goes either to the listed state's refresh or to its stored state's clusterNotInList.
 * Results go to container storage, and from and commonState convert to and from the stored
 * ClusterState.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcDurationConfigOptions.HPCC_DELETED_CLUSTER_TTL
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.measureTime
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.pmap
import com.raldanor.plugin.hpc.common.tryAndLog
import java.time.Duration
import kotlin.reflect.KFunction2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

sealed class ParallelClusterState {
    /**
     * Simple class name of the singleton, such as "WAITING_FOR_STOP". commonState matches it
     * against ClusterState constant names, so object names must stay equal to the enum names.
     */
    val name: String
        get() = this::class.simpleName!!

    /**
     * In the shown code, update is called only from READY.refresh. A CREATING cluster therefore
     * re-reads its details only on a pass where the backend lists it as READY, which also triggers
     * the queue reload for a finished creation.
     */
    object CREATING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    object UPDATING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    object DELETING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    object STARTING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }

        override fun canExecuteCommands(): Boolean {
            return true
        }
    }

    object STOPPING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }

        override fun canExecuteCommands(): Boolean {
            return true
        }
    }

    object UNKNOWN : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    object READY : ParallelClusterState() {
        /**
         * READY is the only state whose acceptsJobs is true.
         */
        override fun acceptsJobs(): Boolean = true
        override fun canExecuteCommands(): Boolean {
            return true
        }

        /**
         * Delegates to the stored state's update instead of writing READY directly. Transitional
         * stored states re-read full cluster info. Stored states without an update override
         * (READY, STOPPED, ERROR, DELETED and the waiting states) leave storage unchanged here.
         */
        override fun refresh(container: PluginContainer, cluster: ParallelCluster) {
            cluster.state.update(container, cluster)
        }
    }

    object STOPPED : ParallelClusterState() {
        override fun canExecuteCommands(): Boolean {
            return true
        }
    }

    object DELETED : ParallelClusterState() {
        override fun process(container: PluginContainer, cluster: ParallelCluster) {
            // Epoch milliseconds of the recorded transition to DELETED, compared with the current
            // clock below.
            val timeInTransition = container.storage().getClusterTransitionTimeTo(cluster.id, ClusterState.DELETED)
            val diff = currentTime().millis() - timeInTransition

            // With a TTL of 3,600,000 ms and a transition 4,000,000 ms ago, diff exceeds the TTL
            // and deletion is considered. At 3,000,000 ms nothing happens, and the check repeats
            // on the next pass.
            if (diff > deletedClusterTtl(container).toMillis()) {
                container.log().debug("DELETED TTL expired for cluster ${cluster.id}")
                // Any stored application that still carries this cluster id blocks removal of the
                // record.
                val activeApplications = container.storage().listApplications().filter { it.clusterId == cluster.id }.size
                if (activeApplications > 0) {
                    container.log().debug("Still have $activeApplications applications alive for cluster ${cluster.id}: not going to delete it.")
                } else {
                    container.log().debug("Going to delete cluster ${cluster.id}")
                    container.storage().deleteCluster(cluster.id)
                }
            }
        }

        /**
         * Overrides the default so a deleted cluster missing from the backend list is not
         * rewritten as DELETED on every pass.
         */
        override fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) {
            // already deleted: nothing to do
        }

        /**
         * The TTL is read from the environment on each call.
         */
        private fun deletedClusterTtl(container: PluginContainer): Duration =
            HPCC_DELETED_CLUSTER_TTL.value(container.environment())

        private fun currentTime(): CurrentTime = CurrentTime
    }

    object ERROR : ParallelClusterState()

    /**
     * The private constructor limits subclasses to the nested objects. Each one binds an unbound
     * backend method reference that takes (backend, cluster) and returns a cluster.
     */
    abstract class WaitingForOperation private constructor(
        private val operation: KFunction2<ParallelClusterBackend, ParallelCluster, ParallelCluster>
    ) : ParallelClusterState() {
        object WAITING_FOR_CREATION : WaitingForOperation(ParallelClusterBackend::createCluster) {
            /**
             * A cluster still waiting to be created is expected to be absent from the backend
             * list, so it is not marked DELETED.
             */
            override fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) {
                // nothing to do
            }
        }

        object WAITING_FOR_UPDATE : WaitingForOperation(ParallelClusterBackend::updateCluster)
        object WAITING_FOR_DELETION : WaitingForOperation(ParallelClusterBackend::deleteCluster)
        object WAITING_FOR_STOP : WaitingForOperation(ParallelClusterBackend::stopCluster) {
            override fun canExecuteCommands(): Boolean {
                return true
            }
        }

        object WAITING_FOR_START : WaitingForOperation(ParallelClusterBackend::startCluster) {
            override fun canExecuteCommands(): Boolean {
                return true
            }
        }

        /**
         * Runs in phase one: invokes the bound backend operation and stores the state derived from
         * the cluster it returns.
         */
        override fun process(container: PluginContainer, cluster: ParallelCluster) {
            container.log().debug("${operation.name} for ${cluster.id} started")
            val result = operation(backend(container, cluster), cluster)
            container.storage().updateCluster(cluster.id, result.commonState())
        }
    }

    open fun process(container: PluginContainer, cluster: ParallelCluster) {
    }

    open fun update(container: PluginContainer, cluster: ParallelCluster) {
    }

    open fun refresh(container: PluginContainer, cluster: ParallelCluster) {
        // Here this is the state the backend list reports, and storage is written only when it
        // differs from the stored one. For example, stored STOPPING and listed STOPPED writes
        // STOPPED.
        if (cluster.state != this) {
            container.storage().updateCluster(cluster.id, commonState())
        }
    }

    /**
     * Default for a cluster the backend no longer lists: the record is marked DELETED, and
     * DELETED.process later purges it.
     */
    open fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) =
        container.storage().updateCluster(cluster.id, ClusterState.DELETED)

    open fun acceptsJobs() = false
    open fun canExecuteCommands() = false
    /**
     * Falls back to UNKNOWN when no ClusterState constant has this object's name.
     */
    fun commonState() = ClusterState.values().firstOrNull { it.name == name } ?: ClusterState.UNKNOWN
    /**
     * Casts the registered backend, so a backend of another type under this name throws
     * ClassCastException.
     */
    fun backend(container: PluginContainer, cluster: ParallelCluster) =
        (container.backendFactory().backend(cluster.backendName) as ParallelClusterSchedulerBackend).parallelClusterBackend()

    protected fun updateClusterInfo(container: PluginContainer, cluster: ParallelCluster) {
        // A null result means the backend no longer knows the cluster, which is handed to
        // clusterNotInList below.
        val updatedCluster = backend(container, cluster).clusterInfo(cluster)
        if (updatedCluster != null) {
            // Writes only when state or options changed, so an unchanged cluster causes no storage
            // update.
            if (updatedCluster.options != cluster.options || updatedCluster.state != cluster.state) {
                val clusterData = updatedCluster.clusterData()
                container.log().debug("updating cluster data for ${cluster.id} [state = ${clusterData.state}, options = ${clusterData.options}]")
                container.storage().updateCluster(cluster.id, clusterData.state, clusterData.options)
            }

            // Both checks compare the stored state from before this call with the fetched one.
            // Queues therefore reload once, on the pass where CREATING becomes READY or UPDATING
            // becomes READY or STOPPED.
            if (clusterCreationHasJustFinished(cluster, updatedCluster)
                || clusterUpdateHasJustFinished(cluster, updatedCluster)
            ) {
                val queues = container.backendFactory().backend(cluster.backendName)
                    .listQueues(cluster.id)
                    .map { q -> q.name }
                // store the queue list only when it differs from the known one
                if (cluster.queues != queues) {
                    container.storage().updateClusterQueues(cluster.id, queues)
                }
            }

        } else {
            clusterNotInList(container, cluster)
        }
    }

    private fun clusterUpdateHasJustFinished(cluster: ParallelCluster, updatedCluster: ParallelCluster) =
        if (cluster.state == UPDATING) {
            setOf(READY, STOPPED).contains(updatedCluster.state)
        } else {
            false
        }

    private fun clusterCreationHasJustFinished(cluster: ParallelCluster, updatedCluster: ParallelCluster) =
        cluster.state == CREATING && updatedCluster.state == READY

    companion object {
        /**
         * The when is exhaustive over ClusterState, so a new enum constant must be mapped here.
         * list below enumerates the same fifteen states and has to be kept in step by hand.
         */
        fun from(data: ClusterData): ParallelClusterState {
            return when (data.state) {
                ClusterState.CREATING -> CREATING
                ClusterState.DELETED -> DELETED
                ClusterState.DELETING -> DELETING
                ClusterState.ERROR -> ERROR
                ClusterState.READY -> READY
                ClusterState.STARTING -> STARTING
                ClusterState.STOPPED -> STOPPED
                ClusterState.STOPPING -> STOPPING
                ClusterState.UNKNOWN -> UNKNOWN
                ClusterState.UPDATING -> UPDATING
                ClusterState.WAITING_FOR_CREATION -> WaitingForOperation.WAITING_FOR_CREATION
                ClusterState.WAITING_FOR_UPDATE -> WaitingForOperation.WAITING_FOR_UPDATE
                ClusterState.WAITING_FOR_DELETION -> WaitingForOperation.WAITING_FOR_DELETION
                ClusterState.WAITING_FOR_START -> WaitingForOperation.WAITING_FOR_START
                ClusterState.WAITING_FOR_STOP -> WaitingForOperation.WAITING_FOR_STOP
            }
        }

        fun list(): List<ParallelClusterState> = listOf(
            CREATING,
            DELETED,
            DELETING,
            ERROR,
            READY,
            STARTING,
            STOPPED,
            STOPPING,
            UNKNOWN,
            UPDATING,
            WaitingForOperation.WAITING_FOR_CREATION,
            WaitingForOperation.WAITING_FOR_UPDATE,
            WaitingForOperation.WAITING_FOR_DELETION,
            WaitingForOperation.WAITING_FOR_START,
            WaitingForOperation.WAITING_FOR_STOP
        )

        /**
         * Both phases read the same cluster objects. Storage changes made in phase one, such as a
         * deletion or a new state, are not seen in the cluster data phase two compares against.
         */
        fun refresh(container: PluginContainer, backend: ParallelClusterBackend, clusters: List<ParallelCluster>) {
            measureTime(container.log(), "processRequests") {
                runBlocking(Dispatchers.IO) {
                    clusters.pmap {
                        tryAndLog(container.log(), "Processing failed for cluster ${it.id}") {
                            // Each cluster's process is wrapped in tryAndLog with a message naming
                            // its id.
                            it.state.process(container, it)
                        }
                    }
                }
            }

            measureTime(container.log(), "updateState") {
                // clusters sharing profile, region and role are listed with a single backend call
                clusters
                    .groupBy { Triple(it.options.profileName, it.options.region, it.options.pclusterRoleArn) }
                    .entries
                    .parallelStream()
                    .forEach { (prm, group) ->
                        val upToDateStates = backend.clusterList(prm.first, prm.second, prm.third)

                        runBlocking(Dispatchers.IO) {
                            group.pmap {
                                measureTime(container.log(), "getting detailed information") {
                                    // upToDateStates maps cluster id to the state the backend
                                    // reports. An id absent from it is passed to the stored
                                    // state's clusterNotInList.
                                    val upToDateState = upToDateStates[it.id]
                                    if (upToDateState != null) {
                                        upToDateState.refresh(container, it)
                                    } else {
                                        it.state.clusterNotInList(container, it)
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }
}
