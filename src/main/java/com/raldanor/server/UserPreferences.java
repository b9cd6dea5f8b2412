/*
 * Contract for reading and changing a user's string preferences, one key at a time or as a whole
 * map.
 */
package com.raldanor.server;

import java.util.Map;

public interface UserPreferences {

	Map<String, String> getAll();

	String get(String key);

	void update(Map<String, String> preferences);

	void put(String key, String value);

	void remove(String key);

	void update();

}
