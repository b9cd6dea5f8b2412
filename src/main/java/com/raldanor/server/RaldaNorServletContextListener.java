/*
 * Starts up and shuts down the server runtime together with the web application. Startup runs in a
 * fixed order: the PicoContainer, then the RaldaNor components located in it, then licensed
 * components found through ServiceLoader, then JMX. A failure in either of the first two steps is
 * rethrown unchecked with its message. Shutdown stops JMX before destroying the components, then
 * releases the preferences timer, the file timestamp cache and logging.
 */
package com.raldanor.server;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.license.PluginLicensedComponentClassLoader;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FileTimestampCache;
import com.raldanor.server.jmx.JMXServer;

import java.lang.reflect.Field;
import java.util.ServiceLoader;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class RaldaNorServletContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		try {
			Utils.initContainer();
			System.out.println("PicoContainer has been initialized.");
		} catch (Exception e) {
			throw new RuntimeException("Unable to initialize PicoContainer: " + e.getMessage(), e);
		}

		try {
			Utils.locate(RaldaNor.class).initComponents();
			System.out.println("RaldaNor components have been initialized.");
		} catch (Exception e) {
			throw new RuntimeException("Unable to initialize RaldaNor: " + e.getMessage(), e);
		}
		
		registerPluggableLicensedComponents();
		
		JMXServer.init();
	}

	/**
	 * Each LicensedComponent provider visible to the plugin class loader is instantiated and
	 * registered under the id it reports.
	 */
	private void registerPluggableLicensedComponents() {
		System.out.println("Registering custom licensed components from classpath...");
		LicenseManager licenseManager = Utils.locate(LicenseManager.class);
		
		for (LicensedComponent licensedComponent : getAvailableLicensedComponents()) {
			String pluginId = licensedComponent.getId();
			System.out.println("Registering custom licensed component ("+pluginId+")"
					+" using class ("+licensedComponent.getClass().getName()+")");
			licenseManager.register(licensedComponent);
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceLoader<LicensedComponent> getAvailableLicensedComponents() {
		return (ServiceLoader<LicensedComponent>)ServiceLoader.load(LicensedComponent.class,
				new PluginLicensedComponentClassLoader()); 
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		JMXServer.destroy();
		Utils.locate(RaldaNor.class).destroy();
		System.out.println("RaldaNor components have been destroyed.");

		clearFileSystemPreferencesTimer();

		FileTimestampCache.getInstance().close();
		
		// Logging is released after every other shutdown step.
		LogFactory.release();
	}

	// cancels the JDK preferences sync timer through reflection
	private void clearFileSystemPreferencesTimer() {
		
		try {

			Class<?> clazz = this.getClass().getClassLoader().loadClass("java.util.prefs.FileSystemPreferences");
			Field f = clazz.getDeclaredField("syncTimer");
			f.setAccessible(true);
			// The field is static, so it is read with a null target. A missing class or field, an
			// access failure or a null timer ends in the catch, which prints the trace and lets
			// shutdown continue.
			Timer timer = (Timer) f.get(null);
			timer.cancel();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
