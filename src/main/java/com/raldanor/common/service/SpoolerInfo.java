/*
 * Settings for creating a spooler: server and agent paths, agent name, time to live, type and
 * hidden flag.
 */
package com.raldanor.common.service;

import java.io.Serializable;

public interface SpoolerInfo extends Serializable {

	public abstract String serverPath();

	public abstract String agentPath();

	public abstract String agentName();

	public abstract long timeToLive();

	public abstract String type();

	public abstract boolean hidden();
}
