/*
 * Picks a random resource; the cursor becomes its first index plus one, or 0 when the list is
 * empty.
 */
package com.raldanor.service.load_balancing

class RandomPolicy : LoadBalancePolicy {
    override var cursor = 0

    override fun <T> chooseResource(resources: List<T>) =
        resources.randomOrNull().also {
            cursor = resources.indexOf(it) + 1
        }
}
