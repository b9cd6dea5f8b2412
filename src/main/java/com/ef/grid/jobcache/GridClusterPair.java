/*
 * Immutable value key: equals and hashCode cover both fields, so pairs can key maps and sets, and
 * the null-to-empty cluster rule makes (g, null) equal to (g).
 */
package com.ef.grid.jobcache;

import java.util.Objects;

/**
 * A grid (job manager) and one of its clusters. The cluster is "" for the grid as a whole.
 */
public class GridClusterPair {

	private final String grid;
	private final String cluster;

	/**
	 * A null cluster becomes "", as the job cache stores it.
	 */
	public GridClusterPair(String grid, String cluster) {
		this.grid = grid;
		this.cluster = (cluster == null) ? "" : cluster;
	}

	public GridClusterPair(String grid) {
		this(grid, "");
	}

	public String getGrid() {
		return grid;
	}

	public String getCluster() {
		return cluster;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GridClusterPair)) {
			return false;
		}
		GridClusterPair other = (GridClusterPair) obj;
		// grid may be null, hence Objects.equals; cluster never is after the constructor.
		return Objects.equals(grid, other.grid) && cluster.equals(other.cluster);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal pairs hash alike.
		return Objects.hash(grid, cluster);
	}

	@Override
	public String toString() {
		return String.format("( grid(%s), cluster(%s) )", grid, cluster);
	}
}
