/*
 * Collects the distinct EF statuses of the jobs and picks one composite status by a fixed
 * priority; only whether a status is present matters, not how many jobs have it.
 */
package com.ef.grid.jobcache;

import com.ef.EfUtils.JobStatus;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Gives the status of a set of jobs from the EF status of each.
 */
public final class CompositeJobStatusEvaluator {

	private CompositeJobStatusEvaluator() {
	}

	/**
	 * The first that applies: a job running gives Running; else one pending gives Pending; else one
	 * suspended or interrupted gives Suspended; else one of unknown status gives Unknown; else one
	 * that exited, is zombie or expired gives Exit; else (all done, or no job) Done.
	 *
	 * @param jobs the jobs
	 * @return the status of the set
	 */
	public static CompositeJobStatus getCompositeStatus(List<Job> jobs) {
		// The EnumSet drops duplicates, so ten Done jobs and one Running give Running just as one
		// of each would.
		final Set<JobStatus> statuses = EnumSet.noneOf(JobStatus.class);
		for (Job job : jobs) {
			statuses.add(JobStatus.forName(job.getStatus()));
		}
		if (statuses.contains(JobStatus.Running)) {
			return CompositeJobStatus.Running;
		}
		if (statuses.contains(JobStatus.Pending)) {
			return CompositeJobStatus.Pending;
		}
		if (statuses.contains(JobStatus.Suspended) || statuses.contains(JobStatus.Interrupted)) {
			return CompositeJobStatus.Suspended;
		}
		if (statuses.contains(JobStatus.Unknown)) {
			return CompositeJobStatus.Unknown;
		}
		if (statuses.contains(JobStatus.Exit) || statuses.contains(JobStatus.Zombie)
				|| statuses.contains(JobStatus.Expired)) {
			return CompositeJobStatus.Exit;
		}
		// Also reached for an empty list; e.g. Done, Exit and Pending give Pending above, since
		// Pending is checked before Exit.
		return CompositeJobStatus.Done;
	}
}
