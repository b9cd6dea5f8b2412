package com.raldanor.plugin.hpc.clustermanager.backend.ssm

/**
 * The command has not reached a final status yet.
 */
class InProgressException : Exception()
