/*
 * Resolves database connection settings from properties read through Utils.getProperty and caches
 * each in a static field after its first successful lookup, so later property changes are not
 * seen. The URL, admin name and admin password are required and raise
 * MissingConfigurationException when void. The user name and password fall back to the admin
 * values. The database kind is inferred from the URL prefix, and that kind supplies the driver
 * class name.
 */
package com.raldanor.server;

import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

public class Configuration {
	public static final String EF_DB_URL = "ef.db.url";
	public static final String EF_DB_DRIVER = "ef.db.driver";
	public static final String EF_DB_ADMIN_NAME = "ef.db.admin.name";
	public static final String EF_DB_ADMIN_PASSWORD = "ef.db.admin.password";

	public static final String EF_DB_USER_NAME = "ef.db.user.name";
	public static final String EF_DB_USER_PASSWORD = "ef.db.user.password";
	
	
	/**
	 * Known database kinds, each recognised by its name inside the JDBC URL prefix and carrying a
	 * default driver class.
	 */
	public enum DatabaseSystem {
		DERBY("derby", "org.apache.derby.jdbc.ClientDriver"),
		ORACLE("oracle", "oracle.jdbc.OracleDriver"),
		MYSQL("mysql", "com.mysql.jdbc.Driver"),
		/**
		 * CUSTOM is chosen when no prefix matches; its only driver source is the ef.db.driver
		 * property, with no hard-coded default.
		 */
		CUSTOM("unknown", Utils.getProperty(EF_DB_DRIVER)); 
		;
		
		private final String name;
		private final String driver;
		
		private DatabaseSystem(String name, String defaultDriver) {
			this.name = name;
			// When ef.db.driver is set it overrides the default of every constant; being a final
			// field, it is fixed once when the enum initializes.
			this.driver = Utils.getProperty(EF_DB_DRIVER, defaultDriver);
		}
		
		public String toString() {
			return name;
		}
		
		public String getDriver() {
			return driver;
		}
	}
	
	private static String dbURL;
	private static String dbUserName;
	private static String dbUserPassword;
	private static String dbAdminName;
	private static String dbAdminPassword;
	
	private static DatabaseSystem database;
	
	/**
	 * A null cache means not yet resolved; a void value throws and leaves the cache null, so the
	 * next call looks the property up again.
	 */
	public static String getDbURL() throws MissingConfigurationException {
		if (dbURL != null) {
			return dbURL;
		}

		final String res = Utils.getProperty(EF_DB_URL);
		if (Utils.isVoid(res)) {
			throw new MissingConfigurationException("Missing (" + EF_DB_URL + ") configuration parameter");
		}

		dbURL = res;

		return dbURL;
	}

	public static String getDbUserName() throws MissingConfigurationException {
		if (dbUserName != null) {
			return dbUserName;
		}

		String res = Utils.getProperty(EF_DB_USER_NAME);
		// Falling back to the admin name means a missing admin name throws here as well.
		if (Utils.isVoid(res)) {
			res = getDbAdminName();

			getLog().info("Missing (" + EF_DB_USER_NAME + ") configuration parameter using user (" + res + ")");
		}

		dbUserName = res;

		return dbUserName;
	}
	
	public static String getDbUserPassword() throws MissingConfigurationException {
		if (dbUserPassword != null) {
			return dbUserPassword;
		}

		String res = Utils.getProperty(EF_DB_USER_PASSWORD);
		if (Utils.isVoid(res)) {
			res = getDbAdminPassword();

			getLog().info("Missing (" + EF_DB_USER_PASSWORD + ") configuration parameter, using user (" + getDbAdminName() + ") password");
		}

		dbUserPassword = res;

		return dbUserPassword;
	}

	public static String getDbAdminName() throws MissingConfigurationException {
		if (dbAdminName != null) {
			return dbAdminName;
		}

		final String res = Utils.getProperty(EF_DB_ADMIN_NAME);
		if (Utils.isVoid(res)) {
			throw new MissingConfigurationException("Missing (" + EF_DB_ADMIN_NAME + ") configuration parameter");
		}

		dbAdminName = res;

		return dbAdminName;
	}

	public static String getDbAdminPassword() throws MissingConfigurationException {
		if (dbAdminPassword != null) {
			return dbAdminPassword;
		}

		final String res = Utils.getProperty(EF_DB_ADMIN_PASSWORD);
		if (Utils.isVoid(res)) {
			throw new MissingConfigurationException("Missing (" + EF_DB_ADMIN_PASSWORD + ") configuration parameter");
		}

		dbAdminPassword = res;

		return dbAdminPassword;
	}

	public static DatabaseSystem getDatabaseSystem() throws MissingConfigurationException {
		if (database == null) {
			final String url = getDbURL();
			
			for(DatabaseSystem db : DatabaseSystem.values()) {
				if (url.startsWith("jdbc:" + db.toString() + ":")) {
					database = db;
					break;
				}
			}
			
			if (database == null) {
				database = DatabaseSystem.CUSTOM;
			}
		}
		
		return database;
	}

	public static String getDbDriver() throws MissingConfigurationException {
		final String driver = getDatabaseSystem().getDriver();

		// CUSTOM has no hard-coded driver, so an unrecognised URL with no ef.db.driver set is the
		// case that ends here.
		if (Utils.isVoid(driver)) {
			throw new MissingConfigurationException("Missing (" + EF_DB_DRIVER + ") configuration parameter");
		}

		return driver;
	}

	private static Log getLog() {
		return LogFactory.getLog(Configuration.class);
	}
}
