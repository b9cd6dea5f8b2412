/*
 * Records a new SpoolerStatus for the spooler at a URI.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.SpoolerStatus

interface SpoolerManager {
    fun setSpoolerStatus(spoolerUri: String, spoolerStatus: SpoolerStatus)
}
