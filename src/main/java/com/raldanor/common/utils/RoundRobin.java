/*
 * Cycles through the pool's resources, storing its position in the pool's cursor.
 */
package com.raldanor.common.utils;

import java.util.List;

class RoundRobin implements LoadBalancePolicy {

	RoundRobin() {

	}

	@Override
	public Object chooseResource(final ResourcePool resourcePool) {
		Object chosen = null;
		if (resourcePool != null) {
			final List<Object> targets = resourcePool.getResourceList();
			if (!targets.isEmpty()) {
				// With 3 resources the cursor goes -1, 0, 1, 2, 0; a null pool or empty list
				// returns null and leaves the cursor alone.
				int cursor = resourcePool.getCursor();
				if (cursor == ResourcePool.UNINITIALIZED_CURSOR) {
					cursor = 0;
				} else {
					cursor = (cursor + 1) % targets.size();
				}
				resourcePool.setCursor(cursor);
				chosen = targets.get(cursor);
			}
		}
		return chosen;
	}

	@Override
	public Object getNext(final ResourcePool resourcePool) {
		return chooseResource(resourcePool);
	}
}
