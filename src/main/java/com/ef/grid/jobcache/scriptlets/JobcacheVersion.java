/*
 * Prints the version the code requires next to the version stored in the cache, so a mismatch can
 * be seen. It opens the manager with createUncheckedJobcacheManager instead of
 * createJobcacheManager.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.Version;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

public class JobcacheVersion extends AbstractJobcacheAdminScriptlet {

	public JobcacheVersion(ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	public void run() throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

		try (JobcacheManager jobcacheManager = createUncheckedJobcacheManager()) {
			String storedVersion = jobcacheManager.getStoredVersion();
			System.out.println("Current version (required): " + Version.getCurrent());
			System.out.print("Stored version (in use): " + storedVersion);
		}
	}
}
