/*
 * Uses the generic DBMapper statements: the constructor hands namespace, session factory and data
 * source to DBManager unchanged, and getMapperClass selects the mapper.
 */
package com.quaronia.usergroupmanager.db;

import org.apache.ibatis.session.SqlSessionFactory;

/**
 * The store on Derby and on every system that has no manager of its own.
 */
public class DefaultDBManager extends DBManager {

	DefaultDBManager(String namespace, SqlSessionFactory sessionFactory,
			DBDatasource dbDataSource) {
		super(namespace, sessionFactory, dbDataSource);
	}

	@Override
	protected Class<? extends DBMapper> getMapperClass() {
		return DBMapper.class;
	}
}
