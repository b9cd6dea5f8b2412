package com.quaronia.dcvsm.grid;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.grid.gridml.GridMLMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * <p>
 * Returns the list of clusters configured in DCVSM. Clusters are configured
 * using the DCVSM_CLUSTER_IDS property
 * </p>
 */
public class GridListClusters extends AbstractSMGridScriptlet {

    /**
     * Written as the type attribute of every cluster entry.
     */
    private static final String CLUSTER_TYPE = "dcvsm";

    private static final String GRID_NAMESPACE = "http://www.raldanor.com/2000/GRID";


    /**
     * Constructor.
     *
     * @param raldanor
     *            ScriptletEnvironment to gather internal raldanor objects
     *
     */
    public GridListClusters(ScriptletEnvironment raldanor) {
        super(raldanor, "list clusters", "grid.dcvsm.list.clusters");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String executeString(String cluster) {

        String confClusterIds = this.getProperty("DCVSM_CLUSTER_IDS");

        // When EfUtils.isVoid holds, the output is an empty cluster-list element rather than an
        // error.
        if (!EfUtils.isVoid(confClusterIds)) {
            // Entries are not trimmed, and split drops trailing empty ones. "a,b," gives two
            // clusters, and "a, b" gives " b" as the second id.
            String[] clusters = confClusterIds.split(",");
            return GridMLMarshaller
                    .jaxbContextToString(new ClusterList(clusters));
        }
        else {
            return GridMLMarshaller.jaxbContextToString(new ClusterList());
        }
    }

    /**
     * Builds the GridML cluster-list.<br/>
     * This class hosts the whole GridML hierarchy of elements required for
     * building the cluster list, including cluster-list itself.
     *
     */
    @XmlRootElement(name = "cluster-list", namespace = GRID_NAMESPACE)
    public static class ClusterList {

        /**
         * {@link Cluster} items for the cluster list
         */
        @XmlElement(name = "cluster", namespace = GRID_NAMESPACE)
        private final List<Cluster> clusters;

        /**
         * Empty constructor, sets an empty list of clusters.
         */
        public ClusterList() {
            // JAXB needs this no-argument constructor. It also gives the empty configuration case
            // a list to write.
            this.clusters = new ArrayList<>();
        }

        /**
         * Constructs a ClusterList with a list of cluster identifiers.
         *
         * @param clusters
         *            a list of clusters
         */
        public ClusterList(String[] clusters) {
            // Each id becomes one cluster element with id and name both set to it, e.g. "c1" gives
            // id="c1" type="dcvsm" name="c1". The fluent lombok setters return the Cluster, which
            // makes the chain possible.
            this.clusters = Arrays
                    .stream(clusters).map(
                            (clusterId) -> new Cluster().id(clusterId)
                                    .type(CLUSTER_TYPE).name(clusterId))
                    .collect(Collectors.toList());
        }

        /**
         * Constructs a ClusterList with a cluster id.
         *
         * @param clusterId
         *            the cluster identifier.
         */
        public ClusterList(String clusterId) {
            // Builds a list holding one cluster, with the same id, name and type rule as above.
            this.clusters = new ArrayList<>();
            this.clusters.add(
                    new Cluster().id(clusterId).type(CLUSTER_TYPE).name(clusterId));
        }


        /**
         * Internal GridML element for a cluster
         */
        @Data
        @Accessors(fluent = true)
        @NoArgsConstructor
        public static class Cluster {

            /**
             * Cluster ID, specificies a unique identifier for the cluster.
             *
             * @param id
             *            The id for this cluster
             * @return the id of this cluster
             */
            @XmlAttribute
            private String id;

            /**
             * Cluster type, in this case, always <em>dcvsm</em>
             *
             * @param type
             *            cluster type
             * @return the type of this cluster
             */
            @XmlAttribute
            private String type;

            /**
             * Name for the cluster
             *
             * @param name
             *            The name for this cluster
             * @return the name of this cluster
             */
            @XmlAttribute
            private String name;
        }
    }
}
