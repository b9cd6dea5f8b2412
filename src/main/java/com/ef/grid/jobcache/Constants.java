/*
 * Holds configuration property names, spooler metadata keys and one numeric default; the spooler
 * status updater reads GRID_USE_JOBCACHE and EF_SPOOLER_REQUIRE_STATUS as booleans.
 */
package com.ef.grid.jobcache;

public final class Constants
{
	public static final String GRID_USE_JOBCACHE = "GRID_USE_JOBCACHE";
	
	// Default batch size for job update
	public static final String GRID_JOBCACHE_UPDATE_BATCH_SIZE = "GRID_JOBCACHE_UPDATE_BATCH_SIZE";
	public static final long DEFAULT_GRID_JOBCACHE_UPDATE_BATCH_SIZE = 50;
	
	public static final String GRID_JOBCACHE_SPOOLER_HAS_JOBS = "GRID_JOBCACHE_SPOOLER_HAS_JOBS";
	
	//
	// Spooler status
	//
	public static final String EF_SPOOLER_REQUIRE_STATUS = "EF_SPOOLER_REQUIRE_STATUS";
	/**
	 * Metadata key holding a composite job status name; the default update writes it only when the
	 * value changes.
	 */
	public static final String EF_SPOOLER_STATUS = "EF_SPOOLER_STATUS";
	public static final String EF_SPOOLER_STATUS_SERVICE_SDF = "EF_SPOOLER_STATUS_SERVICE_SDF";
	public static final String EF_SPOOLER_STATUS_SERVICE_URI = "EF_SPOOLER_STATUS_SERVICE_URI";
	
}
