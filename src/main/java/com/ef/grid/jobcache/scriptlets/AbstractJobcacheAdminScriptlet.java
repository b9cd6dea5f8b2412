/*
 * Base for job-cache admin scriptlets. It reads the same four database settings (URL, driver,
 * user, password) from the platform configuration. From them it builds either a DatabaseManager
 * for the job-cache tables or an unchecked JobcacheManager. It also turns raw string parameters
 * into TableId and TargetId values, and reports any bad input as an IllegalArgumentException that
 * names the parameter.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.database.DatabaseConfiguration;
import com.ef.database.DatabaseException;
import com.ef.database.DatabaseManager;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.Configuration;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.Locale;

abstract class AbstractJobcacheAdminScriptlet extends AbstractJobcacheScriptlet {
	
	/**
	 * getTableId maps a "table" parameter to these values, ignoring case.
	 */
	protected static enum TableId {
		JOBS,
		GRIDERRORS;
	}
	
	/**
	 * getTargetId maps a "target" parameter to these values, ignoring case.
	 */
	protected static enum TargetId {
		ALL,
		SPOOLER,
		NOSPOOLER;
	}
	
	protected AbstractJobcacheAdminScriptlet(ScriptletEnvironment scriptletEnvironment) {
		super(scriptletEnvironment);
	}

	/**
	 * The MyBatis configuration is a classpath resource, and only JobcacheManager.JOBCACHE_TABLES
	 * are handed to the manager.
	 */
	protected final DatabaseManager createDatabaseManager()
			throws MissingConfigurationException, UnauthorizedOperationException, DatabaseException {
		
		final DatabaseConfiguration configuration = DatabaseConfiguration.builder()
				.url(this.raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_URL))
				.customDriver(this.raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_DRIVER))
				.username(this.raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_NAME))
				.password(this.raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_PASSWORD))
				.configurationFile("com/ef/grid/jobcache/data/mybatis-config.xml")
				.tables(JobcacheManager.JOBCACHE_TABLES)
				.build();
		
		return new DatabaseManager(configuration);
	}
	
	protected final JobcacheManager createUncheckedJobcacheManager() throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {
		String dbUrl = this.raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_URL);
		String dbCustomDriver = this.raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_DRIVER);
		String user = this.raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_NAME);
		String pass = this.raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_PASSWORD);
		// The inherited update batch size is passed along, so the manager writes in batches of
		// that size.
		return JobcacheManager.getUncheckedInstance(dbUrl, dbCustomDriver, user, pass, getUpdateBatchSize());
	}
	
	protected TableId getTableId(String tableId) {
		try {
			// Locale.US keeps upper-casing fixed, so "gridErrors" becomes "GRIDERRORS". Under a
			// Turkish default locale, "i" would become a dotted capital and the name would not
			// match.
			return TableId.valueOf(tableId.toUpperCase(Locale.US));
		} catch (IllegalArgumentException iae) {
			// An unknown name such as "queue" is rethrown with the bad value in the message.
			throw new IllegalArgumentException("Invalid value (" + tableId + ") for parameter (table)");
		} catch (NullPointerException npe) {
			// A null parameter fails on toUpperCase, and that failure is reported as missing
			// rather than invalid.
			throw new IllegalArgumentException("Missing parameter (table)");
		}
	}
	
	protected TargetId getTargetId(String targetId) {
		try {
			return TargetId.valueOf(targetId.toUpperCase(Locale.US));
		} catch (IllegalArgumentException iae) {
			throw new IllegalArgumentException("Invalid value (" + targetId + ") for parameter (target)");
		} catch (NullPointerException npe) {
			throw new IllegalArgumentException("Missing parameter (target)");
		}
	}
}
