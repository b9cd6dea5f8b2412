/*
 * Contract for listing session details and invalidating a session by name.
 */
package com.raldanor.server;

import com.raldanor.common.license.SessionDetailsList;

public interface RaldaNorSessionManager {
	
	SessionDetailsList getSessionList();	
	
	boolean invalidate(String sessionName);
}
