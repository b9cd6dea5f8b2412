package com.raldanor.server.jmx;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class JMXServer {
	public static void init() {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name;
		try {
			// The name is a fixed, well-formed constant, so this catch exists only to satisfy the
			// checked exception.
			name = new ObjectName("com.raldanor.server.jmx:type=RaldaNor");
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException(e);
		}

		RaldaNor mbean = new RaldaNor();
		try {
			// Registering twice under the same name throws InstanceAlreadyExistsException, so call
			// init only once per JVM.
			mbs.registerMBean(mbean, name);
		} catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
			throw new RuntimeException(e);
		}

	}
}
