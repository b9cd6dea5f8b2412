/*
 * Declares the two lifecycle calls of a spooler reaper: start and cancel.
 */
package com.raldanor.common.service;

public interface SpoolerReaper {
	
	void start();
	
	void cancel();
}
