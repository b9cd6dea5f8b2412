/*
 * Checked exception whose message names a service URI that was not found. The two-argument form
 * also names the SDF it came from, leaving that part out when the SDF name is void.
 */
package com.raldanor.server.services;

import com.raldanor.common.utils.Utils;

public class ServiceNotFoundException extends Exception {

	public ServiceNotFoundException(final String serviceUri) { 
		super(new StringBuilder().append("Service (").append(serviceUri).append(") not found.").toString());
	}

	public ServiceNotFoundException(final String serviceSdf, final String serviceUri) { 
		super(new StringBuilder().append("Service (").append(serviceUri).append(") not found")
		.append(Utils.isVoid(serviceSdf) ? "" : new StringBuilder().append(" from sdf (").append(serviceSdf).append(")").toString())
		.toString());
	}

}
