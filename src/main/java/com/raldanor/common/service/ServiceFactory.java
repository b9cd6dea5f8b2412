/*
 * Contract for building a Service from a ServiceInfo, spooler repository and HTTP request, and for
 * adding services.
 */
package com.raldanor.common.service;

import javax.servlet.http.HttpServletRequest;

public interface ServiceFactory {

	Service create(SpoolerRepository spoolerManager,
			HttpServletRequest httpRequest, ServiceInfo serviceInfo);

	void add(ServiceInfo serviceInfo, Service service);
}
