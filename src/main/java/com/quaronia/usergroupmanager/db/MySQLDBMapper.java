package com.quaronia.usergroupmanager.db;

/**
 * Declares nothing of its own. MySQLDBMapper.xml holds the MySQL DDL, every other statement
 * comes from DBMapper.
 */
public interface MySQLDBMapper extends DBMapper {
}
