/*
 * Cycles through resources in list order using next, advancing one per call.
 */
package com.raldanor.service.load_balancing

class RoundRobinPolicy : LoadBalancePolicy {
    override var cursor = 0

    override fun <T> chooseResource(resources: List<T>) = next(resources)
}
