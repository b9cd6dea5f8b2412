/*
 * Drops the job cache tables through DatabaseManager.deleteTables and prints a confirmation. The
 * manager is closed by try-with-resources even if the delete throws.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.database.DatabaseException;
import com.ef.database.DatabaseManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

public class JobcacheDelete extends AbstractJobcacheAdminScriptlet {

	public JobcacheDelete(ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	public void run() throws MissingConfigurationException, UnauthorizedOperationException, DatabaseException {

		try (DatabaseManager manager = createDatabaseManager()) {
			manager.deleteTables();
			System.out.print("Job cache tables deleted successfully");
		}
	}
}
