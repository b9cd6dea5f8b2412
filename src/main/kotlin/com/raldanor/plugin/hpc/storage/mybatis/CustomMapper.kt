package com.raldanor.plugin.hpc.storage.mybatis

/**
 * {@link HpcStorageMapper} on a database named by a user-defined driver.
 */
internal interface CustomMapper : HpcStorageMapper
