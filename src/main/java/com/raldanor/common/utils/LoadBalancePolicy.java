/*
 * Picks a resource from a pool: an initial choice, then a successor.
 */
package com.raldanor.common.utils;

import java.io.Serializable;

public interface LoadBalancePolicy extends Serializable {
	public Object chooseResource(ResourcePool resourcePool);

	public Object getNext(ResourcePool resourcePool);
}
