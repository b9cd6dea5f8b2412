package com.raldanor.common;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * Subclasses must supply the version, request processing and service execution. initComponents and
 * destroy are empty hooks, so overriding them is optional.
 */
public abstract class RaldaNor {

	/**
	 * Constructor
	 */
	protected RaldaNor() {
	}

	/**
	 * Initialize components
	 */
	public void initComponents() {
	}

	/**
	 * Destroy
	 */
	public void destroy() {
	}

	/**
	 * Get RaldaNor version
	 */
	public abstract String getVersion();

	/**
	 * Process request
	 */
	public abstract Node process(String service, HttpServletRequest request,
			HttpServletResponse response, boolean execute);

	/**
	 * Execute a service
	 * 
	 */
	public abstract Node execute(String name, HttpServletRequest httpRequest);

	/**
	 * 
	 * @return component's Log
	 */
	protected Log getLog() {
		// The log is looked up per call and named after the runtime subclass, not RaldaNor.
		return LogFactory.getLog(getClass());
	}
}
