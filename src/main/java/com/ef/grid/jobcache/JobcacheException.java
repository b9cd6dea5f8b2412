/*
 * Reports jobcache failures as DatabaseException, passing the message and cause straight through.
 */
package com.ef.grid.jobcache;

import com.ef.database.DatabaseException;

public class JobcacheException extends DatabaseException
{

	public JobcacheException() {
		super();
	}
	
	public JobcacheException(String msg) {
		super(msg);
	}
	
	public JobcacheException(String msg, Throwable e) {
		super(msg, e);
	}
	
}
