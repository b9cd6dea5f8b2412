/*
 * Declares MyBatis operations on cached jobs: index creation, add, update, delete, lookups by job,
 * array, queue or spooler, counts, and the list of grid/cluster pairs.
 */
package com.ef.grid.jobcache.data;

import com.ef.database.data.DatabaseMapper;
import com.ef.grid.jobcache.GridClusterPair;
import com.ef.grid.jobcache.Job;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface JobMapper extends DatabaseMapper {
	
	public void createArrayIndex();
	
	public void createQueueIndex();
	
	/**
	 * Builds both indexes, array first, then queue, whenever the generic table-index hook runs for
	 * this mapper.
	 */
	@Override
	public default void createTableIndexes() {
		createArrayIndex();
		createQueueIndex();
	}
	
	public void addJob(Job job);
	
	public void updateJob(Job job);
	
	/**
	 * Removes one job. The id is qualified by cluster and job manager because the same id may
	 * exist under more than one of them.
	 */
	public void deleteJob(@Param("id") String id, @Param("clusterId") String clusterId, @Param("jobManager") String jobManager);
	
	/**
	 * Removes every job in an array, using the same cluster and job-manager scoping as deleteJob.
	 */
	public void deleteJobArray(@Param("arrayId") String arrayId, @Param("clusterId") String clusterId, @Param("jobManager") String jobManager);
	
	public void deleteJobsWithoutSpoolerOlderThan(@Param("timestamp") long timestamp);
	
	public Job getJob(@Param("id") String id, @Param("clusterId") String clusterId, @Param("jobManager") String jobManager);

	public Job getJobStrictMatch(@Param("id") String id, @Param("clusterId") String clusterId, @Param("jobManager") String jobManager);
	
	public List<Job> getJobArray(@Param("arrayId") String arrayId, @Param("clusterId") String clusterId, @Param("jobManager") String jobManager);
	
	public List<Job> getJobs(@Param("id") String id, @Param("clusterId") String clusterId, @Param("jobManager") String jobManager, @Param("owner") String owner, @Param("host") String host);
	
	public List<Job> getJobsWithSpooler();
	
	/**
	 * Takes spooler, cluster, manager, host, owner and timestamp as separate named bindings for
	 * one filtered query.
	 */
	public List<Job> getJobsWithSpoolerOrYoungerThan(@Param("spoolerUri") String spoolerUri, @Param("clusterId") String clusterId, @Param("jobManager") String jobManager, @Param("host") String host, @Param("owner") String owner, @Param("timestamp") long timestamp);
	
	public List<Job> getJobsWithoutSpooler();

	public List<Job> getActiveJobsOlderThan(@Param("timestamp") long timestamp);

	public List<Job> getActiveJobsInQueue(@Param("queue") String queue, @Param("clusterId") String clusterId, @Param("jobManager") String jobManager);
	
	public int getJobsCount();
	
	public List<GridClusterPair> getGridClusters();

	/**
	 * With one unannotated object argument, MyBatis exposes the Job's properties by name to the
	 * statement.
	 */
	public void removeSpoolerUri(Job job);
}
