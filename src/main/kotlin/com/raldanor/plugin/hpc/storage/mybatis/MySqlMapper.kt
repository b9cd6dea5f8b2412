package com.raldanor.plugin.hpc.storage.mybatis

/**
 * {@link HpcStorageMapper} on MySQL.
 */
internal interface MySqlMapper : HpcStorageMapper
