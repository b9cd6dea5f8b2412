/*
 * Holds the JDBC URL and credentials used by DBManagerFactory and the managers, and derives the
 * URL that also creates the database.
 */
package com.quaronia.usergroupmanager.db;

/**
 * Where the user/group store lives.
 */
public class DBDatasource {
	private final String connectionUrl;
	private final String username;
	private final String password;

	public DBDatasource(String connectionUrl, String username, String password) {
		this.connectionUrl = connectionUrl;
		this.username = username;
		this.password = password;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The URL that also creates the database: MySQL takes a URL option, Derby and the other
	 * systems ";create=true".
	 */
	public String getCreateDatabaseUrl() {
		if (connectionUrl.startsWith("jdbc:mysql:"))
			return connectionUrl + "?createDatabaseIfNotExist=true";
		// For example, "jdbc:derby:ugm" becomes "jdbc:derby:ugm;create=true".
		return connectionUrl + ";create=true";
	}
}
