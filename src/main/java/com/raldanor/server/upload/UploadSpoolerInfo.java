/*
 * Supplies the default spooler settings for uploads whose target service has none: a data spooler
 * rooted at the given server path, with the same path for the agent. It is not hidden and lives
 * for 24 hours.
 */
package com.raldanor.server.upload;

import com.raldanor.common.service.SpoolerInfo;

public class UploadSpoolerInfo implements SpoolerInfo {
	
    /**
     * The value is 86,400, and timeToLive multiplies it by 1000 to give 86,400,000 ms.
     */
    private static final long _24h_MILLIS = 24*3600;
	private final String serverPath;
	
	public UploadSpoolerInfo(String serverPath) {
	    this.serverPath = serverPath;
    }

	@Override
    public String serverPath() {
	    return serverPath;
    }

	@Override
    public String agentPath() {
	    return this.serverPath();
    }

	@Override
    public String agentName() {
	    return "com.raldanor.system";
    }

	@Override
    public long timeToLive() {
	    return _24h_MILLIS * 1000;
    }

	@Override
    public String type() {
	    return "data";
    }

	@Override
    public boolean hidden() {
	    return false;
    }
}
