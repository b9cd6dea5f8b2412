package com.ef.grid.jobcache.data;

/**
 * Declares nothing of its own. Every statement comes from JobMapper.
 */
public interface SQLServerJobMapper extends JobMapper {
}
