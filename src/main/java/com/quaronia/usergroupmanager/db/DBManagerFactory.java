/*
 * Builds a MyBatis setup for one namespace: a pooled data source on the URL, a JDBC transaction
 * factory, and the base mapper plus the manager's own. A MySQL or default DBManager is chosen by
 * URL prefix. The order matters: mappers and the bus are in place before tryInitDBSchema issues
 * the first statements.
 */
package com.quaronia.usergroupmanager.db;

import com.quaronia.usergroupmanager.EventBus;
import com.quaronia.usergroupmanager.db.exceptions.DBException;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Makes the DBManager of one namespace: picks the manager by the kind of database the URL names,
 * joins it to the event bus and makes sure the tables exist.
 */
public final class DBManagerFactory {

	private DBManagerFactory() {
	}

	/**
	 * Without a driver, the one that DriverManager finds for the URL is used.
	 */
	public static DBManager createDBManager(String namespace,
			DBDatasource dbDatasource, String driver, EventBus eventBus)
			throws ClassNotFoundException, SQLException, DBException,
			InterruptedException {
		String url = dbDatasource.getConnectionUrl();
		// DriverManager.getDriver throws SQLException when no registered driver accepts the URL;
		// the class name it returns is what the pool loads.
		if (StringUtils.isBlank(driver))
			driver = DriverManager.getDriver(url).getClass().getName();
		else
			// Registers the driver before DBManager's schema check, which asks DriverManager.
			Class.forName(driver);

		// The namespace also serves as the MyBatis environment id.
		Configuration configuration = new Configuration(new Environment(
				namespace, new JdbcTransactionFactory(), new PooledDataSource(
						driver, url, dbDatasource.getUsername(),
						dbDatasource.getPassword())));
		SqlSessionFactory sessionFactory = new SqlSessionFactoryBuilder()
				.build(configuration);
		DBManager dbManager;
		// Uses the same prefix test as DBDatasource.getCreateDatabaseUrl, so the chosen manager
		// and the create URL agree.
		if (url.startsWith("jdbc:mysql:"))
			dbManager = new MySQLDBManager(namespace, sessionFactory, dbDatasource);
		else
			dbManager = new DefaultDBManager(namespace, sessionFactory, dbDatasource);
		// Each mapper XML is found next to its interface. A sub-interface's statements replace
		// DBMapper's of the same name.
		configuration.addMapper(DBMapper.class);
		// When the manager's mapper is DBMapper itself, hasMapper skips a second addMapper, which
		// MyBatis would reject as a type it already knows.
		if (!configuration.hasMapper(dbManager.getMapperClass()))
			configuration.addMapper(dbManager.getMapperClass());

		dbManager.setEventBus(eventBus);
		// Runs last, once the mappers and bus are set; its exceptions reach the caller unchanged.
		dbManager.tryInitDBSchema();
		return dbManager;
	}
}
