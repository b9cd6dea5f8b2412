/*
 * One entry of a remote spooler folder, as BrowseRspoolerAction lists it.
 */
package com.raldanor.plugin.hpc.common.model

import java.time.ZonedDateTime

data class SpoolerFileInfo(val type: FileType, val lastModified: ZonedDateTime, val size: String, val name: String)
