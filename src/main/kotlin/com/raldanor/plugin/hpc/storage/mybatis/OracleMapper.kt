package com.raldanor.plugin.hpc.storage.mybatis

/**
 * {@link HpcStorageMapper} on Oracle.
 */
internal interface OracleMapper : HpcStorageMapper
