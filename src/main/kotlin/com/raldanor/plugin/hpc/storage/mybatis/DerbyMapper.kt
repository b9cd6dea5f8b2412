package com.raldanor.plugin.hpc.storage.mybatis

/**
 * {@link HpcStorageMapper} on Derby.
 */
internal interface DerbyMapper : HpcStorageMapper
