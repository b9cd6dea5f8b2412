/*
 * Cache backed by a plain HashMap with no synchronization; add, get and remove each reject a null
 * key with IllegalArgumentException.
 */
package com.raldanor.cache;

import java.util.HashMap;
import java.util.Map;

public class MapCache implements Cache {

	@SuppressWarnings("unchecked")
	private final Map<Object, Object> cache = new HashMap();

	@Override
	public final void add(Object key, Object value) {
		if (key == null) {
			throw new IllegalArgumentException("Null key");
		}
		// A null value deletes the key instead of being stored, so get returns null only for a key
		// that is absent.
		if (value == null) {
			remove(key);
		} else {
			this.cache.put(key, value);
		}
	}

	@Override
	public final void clear() {
		this.cache.clear();
	}

	@Override
	public final Object get(Object key) {
		if (key == null) {
			throw new IllegalArgumentException("Null key");
		}
		return this.cache.get(key);
	}

	@Override
	public final void remove(Object key) {
		if (key == null) {
			throw new IllegalArgumentException("Null key");
		}
		this.cache.remove(key);
	}
}
