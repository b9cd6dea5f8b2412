/*
 * MyBatis operations to insert, update and read back a single stored version string.
 */
package com.ef.grid.jobcache.data;

import com.ef.database.data.DatabaseMapper;

import org.apache.ibatis.annotations.Param;

public interface VersionMapper extends DatabaseMapper {

	public void addVersion(@Param("version") String version);

	public void updateVersion(@Param("version") String version);
	
	public String getVersion();
}
