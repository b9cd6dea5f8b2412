/*
 * An indexed list of resources plus a cursor; -1 means no position yet.
 */
package com.raldanor.common.utils;

import java.util.List;

public interface ResourcePool {

	public static final int UNINITIALIZED_CURSOR = -1;

	public void setCursor(int value);

	public int getCursor();

	public int getSize();

	public List<Object> getResourceList();
}
