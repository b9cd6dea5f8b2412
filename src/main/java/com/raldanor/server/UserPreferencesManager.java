/*
 * Contract for obtaining the preferences object that belongs to a given user.
 */
package com.raldanor.server;

import com.raldanor.common.User;

public interface UserPreferencesManager {
	UserPreferences getPreferences(User user);
}
