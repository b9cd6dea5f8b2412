/*
 * Always chooses the first resource; getNext moves on by round robin from index 0.
 */
package com.raldanor.common.utils;

import java.util.List;

class SimplePolicy implements LoadBalancePolicy {

	private static final RoundRobin ROUND_ROBIN = new RoundRobin();

	SimplePolicy() {

	}

	@Override
	public Object chooseResource(final ResourcePool resourcePool) {
		Object chosen = null;
		if (resourcePool != null) {
			final List<Object> targets = resourcePool.getResourceList();
			if (!targets.isEmpty()) {
				chosen = targets.get(0);
			}
		}
		return chosen;
	}

	@Override
	public Object getNext(final ResourcePool resourcePool) {
		Object next = null;
		if (resourcePool != null) {
			// With the cursor forced to 0, the round robin returns index 1, or index 0 when the
			// pool holds one resource.
			resourcePool.setCursor(0);
			next = ROUND_ROBIN.getNext(resourcePool);
		}
		return next;
	}

}
