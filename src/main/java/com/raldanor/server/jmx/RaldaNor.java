/*
 * MXBean implementation whose only attribute, Version, returns Version.VERSION.
 */
package com.raldanor.server.jmx;

import com.raldanor.common.utils.Version;

public class RaldaNor implements RaldaNorMXBean {

	@Override
	public String getVersion() {
		return Version.VERSION;
	}

}
