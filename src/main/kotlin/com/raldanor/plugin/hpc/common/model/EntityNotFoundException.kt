/*
 * Thrown with a message such as "cluster c1 not found", built from its two arguments.
 */
package com.raldanor.plugin.hpc.common.model

class EntityNotFoundException(entity: String, id: String) : Exception("$entity $id not found")
