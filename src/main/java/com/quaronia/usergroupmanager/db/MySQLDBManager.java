/*
 * Same as the default store except that getMapperClass selects MySQLDBMapper, so its MySQL DDL is
 * used together with the inherited DBMapper statements.
 */
package com.quaronia.usergroupmanager.db;

import org.apache.ibatis.session.SqlSessionFactory;

/**
 * The store on MySQL (jdbc:mysql: URLs).
 */
public class MySQLDBManager extends DBManager {

	MySQLDBManager(String namespace, SqlSessionFactory sessionFactory,
			DBDatasource dbDataSource) {
		super(namespace, sessionFactory, dbDataSource);
	}

	@Override
	protected Class<? extends DBMapper> getMapperClass() {
		return MySQLDBMapper.class;
	}
}
