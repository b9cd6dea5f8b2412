/*
 * Always returns the first resource, or null when the list is empty, and sets cursor to 1.
 */
package com.raldanor.service.load_balancing

class SimplePolicy : LoadBalancePolicy {
    override var cursor = 0

    override fun <T> chooseResource(resources: List<T>) =
        resources.firstOrNull().also {
            cursor = 1
        }
}
