/*
 * Key-value cache contract: add, lookup, single-key removal and clearing.
 */
package com.raldanor.cache;

public interface Cache {

	void add(Object key, Object value);

	Object get(Object key);

	void remove(Object key);

	void clear();
}
