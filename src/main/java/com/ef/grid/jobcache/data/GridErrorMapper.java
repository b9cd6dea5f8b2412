/*
 * Declares MyBatis operations on stored grid errors: add, update, invalidate for one grid/cluster
 * pair, list all, and list valid errors newer than a timestamp; @Param names bind the arguments.
 */
package com.ef.grid.jobcache.data;

import com.ef.database.data.DatabaseMapper;
import com.ef.grid.jobcache.GridClusterPair;
import com.ef.grid.jobcache.GridError;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GridErrorMapper extends DatabaseMapper {
	
	public void addGridError(GridError gridError);
	
	public void updateGridError(GridError gridError);
	
	public void invalidateGridError(@Param("gcPair") GridClusterPair gcPair);
	
	public List<GridError> getGridErrors();
	
	public List<GridError> getValidGridErrorNewerThan(@Param("gcPair") GridClusterPair gcPair, @Param("timestamp") long timestamp);
}
