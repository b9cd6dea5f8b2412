/*
 * Picks a random resource first, then continues in round-robin order from that position.
 */
package com.raldanor.common.utils;

import java.util.List;
import java.util.Random;

class RandomRobin implements LoadBalancePolicy {

	private static final Random RANDOM = new Random(System.currentTimeMillis());

	private static RoundRobin roundRobin = new RoundRobin();

	/**
	 * Kept per policy instance, not per pool; -1 makes a first getNext start at index 0.
	 */
	private int lastCursor = -1;

	RandomRobin() {

	}

	@Override
	public Object chooseResource(final ResourcePool resourcePool) {
		Object chosen = null;
		if (resourcePool != null) {
			final List<Object> targets = resourcePool.getResourceList();
			final int max = targets.size();
			if (max > 0) {
				final int cursor = RANDOM.nextInt(max);
				this.lastCursor = cursor;
				chosen = targets.get(cursor);
			}
		}
		return chosen;
	}

	@Override
	public Object getNext(final ResourcePool resourcePool) {
		Object next = null;
		if (resourcePool != null) {
			// The pool's cursor is overwritten with this policy's last position; e.g. with 3
			// resources and last 1, the round robin returns index 2.
			resourcePool.setCursor(this.lastCursor);
			next = roundRobin.getNext(resourcePool);
			this.lastCursor = resourcePool.getCursor();
		}
		return next;
	}
}
