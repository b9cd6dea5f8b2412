/*
 * Selects one resource from a list, keeping its position in a mutable cursor.
 */
package com.raldanor.service.load_balancing

interface LoadBalancePolicy {
    var cursor: Int

    fun <T> chooseResource(resources: List<T>): T?

    fun <T> next(resources: List<T>): T? {
        if (resources.isNotEmpty())
            // For example, cursor 5 over 3 resources wraps to index 2.
            cursor %= resources.size
        else
            cursor = 0
        return resources.getOrNull(cursor).also {
            cursor++
        }
    }
}
