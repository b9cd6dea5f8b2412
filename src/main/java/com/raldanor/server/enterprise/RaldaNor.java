/*
 * Enterprise edition entry of the shared base class, identified by the version string "ent".
 */
package com.raldanor.server.enterprise;

import com.raldanor.server.repository.AbstractRaldaNor;

/**
 * Enterprise Edition of RaldaNor
 */
public final class RaldaNor extends AbstractRaldaNor {

	@Override
	public String getVersion() {
		return "ent";
	}

}
