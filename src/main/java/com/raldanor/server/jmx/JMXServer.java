package com.raldanor.server.jmx;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class JMXServer {
	public static void init() {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = getName();

		RaldaNor mbean = new RaldaNor();
		try {
			// Registering twice under the same name throws InstanceAlreadyExistsException, so
			// destroy must be called before the next init in the same JVM.
			mbs.registerMBean(mbean, name);
		} catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
			throw new RuntimeException(e);
		}

	}

	/** Unregisters the MBean registered by {@link #init()}, if it is there. */
	public static void destroy() {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try {
			if (mbs.isRegistered(getName())) {
				mbs.unregisterMBean(getName());
			}
		} catch (InstanceNotFoundException | MBeanRegistrationException e) {
			throw new RuntimeException(e);
		}
	}

	private static ObjectName getName() {
		try {
			// The name is a fixed, well-formed constant, so this catch exists only to satisfy the
			// checked exception.
			return new ObjectName("com.raldanor.server.jmx:type=RaldaNor");
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException(e);
		}
	}
}
