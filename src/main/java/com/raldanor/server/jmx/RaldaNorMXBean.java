/*
 * Management interface; @MXBean exposes getVersion as a read-only attribute named Version.
 */
package com.raldanor.server.jmx;

import javax.management.MXBean;

@MXBean
public interface RaldaNorMXBean {
	String getVersion();
}
