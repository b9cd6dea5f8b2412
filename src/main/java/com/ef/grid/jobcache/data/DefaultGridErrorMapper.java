package com.ef.grid.jobcache.data;

/**
 * Declares nothing of its own. Every statement comes from GridErrorMapper.
 */
public interface DefaultGridErrorMapper extends GridErrorMapper {
}
