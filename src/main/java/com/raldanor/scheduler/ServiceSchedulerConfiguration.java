package com.raldanor.scheduler;

import static com.raldanor.common.utils.Utils.getProperty;
import static com.raldanor.common.utils.Utils.isVoid;

import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.quartz.impl.jdbcjobstore.oracle.OracleDelegate;

/**
 * The RaldaNor Scheduler configuration management.
 * <p>
 * Builds the Quartz scheduler properties from the default Quartz configuration,
 * the optional <code>quartz.properties</code> file in the RaldaNor
 * configuration directory and the <code>ef.triggers.*</code> /
 * <code>ef.db.*</code> RaldaNor properties.
 * </p>
 */
public class ServiceSchedulerConfiguration {

	/**
	 * Each constant resolves its driver and delegate once, when the enum class is first
	 * initialised, so later changes to these properties are not seen. The name is matched against
	 * the "jdbc:<name>:" prefix of the database URL.
	 */
	public static enum DatabaseSystem {
		DERBY("derby", "org.apache.derby.jdbc.ClientDriver",
				StdJDBCDelegate.class.getName()),
		ORACLE("oracle", "oracle.jdbc.OracleDriver",
				OracleDelegate.class.getName()),
		MYSQL("mysql", "com.mysql.jdbc.Driver", StdJDBCDelegate.class.getName()), 
		/**
		 * When neither driver property is set, this constant has no default driver, and
		 * getDataSourceDriver() throws for it.
		 */
		CUSTOM("unknown", (isVoid(getProperty(EF_TRIGGERS_DB_DRIVER)) ? getProperty(EF_DB_DRIVER) : getProperty(EF_TRIGGERS_DB_DRIVER)),	StdJDBCDelegate.class.getName());

		private final String	name;

		private final String	delegate;

		private final String	driver;

		private DatabaseSystem(final String name, final String defaultDriver,
				final String defaultDelegate) {
			this.name = name;
			// A configured delegate overrides the default of every constant, not only of the one
			// that is selected.
			this.delegate = getProperty(EF_TRIGGERS_DB_DRIVER_DELEGATE, defaultDelegate);
			// The scheduler-specific driver property wins over the general one, which wins over
			// the built-in default.
			if (isVoid(getProperty(EF_TRIGGERS_DB_DRIVER))) {
				this.driver = getProperty(EF_DB_DRIVER, defaultDriver);
			} else {
				this.driver = getProperty(EF_TRIGGERS_DB_DRIVER, defaultDriver);
			}
		}

		@Override
		public String toString() {
			return name;
		}

		public String getDelegate() {
			return delegate;
		}

		public String getDriver() {
			return driver;
		}

	}

	enum TriggerStoreType {
		ram, db
	}

	/**
	 * The total number of threads will be used to run the appropriate triggers.
	 * <p>
	 * The number of thread gives the maximum number of jobs that can be run in
	 * parallel.
	 * </p>
	 */
	private static final String		EF_TRIGGERS_THREADS			= "ef.triggers.threads";

	/**
	 * The jobstore to use for the scheduler. By default it is a relational
	 * database but it can be RAM
	 */
	private static final String		EF_TRIGGERS_JOBSTORE		= "ef.triggers.store";

	/**
	 * The name of the property used to set the initial delay in seconds.
	 */
	private static final String		EF_TRIGGERS_INIT_DELAY		= "ef.triggers.init.delay";

	/**
	 * The name of the property used to set the database driver class name.
	 */
	private static final String		EF_DB_DRIVER				= "ef.db.driver";

	/**
	 * The name of the property used to set the database driver class name to be
	 * used by raldanor scheduler (it can be different from the driver used
	 * for other services).
	 */
	private static final String		EF_TRIGGERS_DB_DRIVER		= "ef.triggers.db.driver";

	/**
	 * The specific driver delegate for the scheduler: it depends on the
	 * database used.
	 * <p>
	 * By default it is JDBC compliant...
	 * </p>
	 */
	private static final String		EF_TRIGGERS_DB_DRIVER_DELEGATE	= "ef.triggers.db.driver.delegate";

	/**
	 * The name of the property used to set the password of the user used to
	 * connect to the database.
	 */
	private static final String		EF_DB_ADMIN_PASSWORD		= "ef.db.admin.password";

	/**
	 * The name of the property used to set the name of the amin user used to
	 * connect to the database.
	 */
	private static final String		EF_DB_ADMIN_NAME			= "ef.db.admin.name";

	/**
	 * The name of the property used to set the password of the admin user used
	 * to connect to the database just for triggers management.
	 */
	private static final String		EF_TRIGGERS_DB_ADMIN_PASSWORD	= "ef.triggers.db.admin.password";

	/**
	 * The name of the property used to set the name of the admin user used to
	 * connect to the database just for triggers management.
	 */
	private static final String		EF_TRIGGERS_DB_ADMIN_NAME	= "ef.triggers.db.admin.name";

	/**
	 * The name of the property used to set the password of the user used to
	 * connect to the database .
	 */
	private static final String		EF_DB_USER_PASSWORD			= "ef.db.user.password";

	/**
	 * The name of the property used to set the name of the user used to connect
	 * to the database.
	 */
	private static final String		EF_DB_USER_NAME				= "ef.db.user.name";

	/**
	 * The name of the property used to set the password of the user used to
	 * connect to the database just for triggers management.
	 */
	private static final String		EF_TRIGGERS_DB_USER_PASSWORD	= "ef.triggers.db.user.password";

	/**
	 * The name of the property used to set the name of the user used to connect
	 * to the database just for triggers management.
	 */
	private static final String		EF_TRIGGERS_DB_USER_NAME	= "ef.triggers.db.user.name";

	/**
	 * The url of the database used to store triggers, results and events.
	 */
	private static final String		EF_DB_URL					= "ef.db.url";

	/**
	 * The url of the database used to store triggers, results and events.
	 */
	private static final String		EF_TRIGGERS_DB_URL			= "ef.triggers.db.url";

	/**
	 * The maximum number of connections to the database that can be used by the scheduler.
	 */
	private static final String		EF_TRIGGERS_MAX_CONNECTION	= "ef.triggers.db.maxConnections";

	/**
	 * The name of the datasource used by the scheduler.
	 */
	private static final String		DATA_SOURCE_NAME			= "EF_TRIGGERS_DATASOURCE";

	/**
	 * The beginning delay in seconds during the startup process.
	 */
	private static final int		DEFAULT_EF_TRIGGERS_INIT_DELAY	= 20;

	/**
	 * The same file name is looked up twice: under org/quartz/ in the class path for defaults,
	 * then in the RaldaNor configuration directory.
	 */
	private static final String		QUARTZ_PROPERTIES_FILE		= "quartz.properties";

	/**
	 * The url of the database used to store triggers, results and events.
	 */
	private static String			dataSourceURL;

	/**
	 * These cached values are resolved on first use and never re-read. A null value means the
	 * setting has not been resolved yet.
	 */
	private static String			dataSourceUserName;

	private static String			dataSourceUserPassword;

	private static String			dataSourceAdminName;

	private static String			dataSourceAdminPassword;

	private static DatabaseSystem		database;

	private ServiceSchedulerConfiguration() {}

	/**
	 * Loads the class path defaults first and the configuration directory file second, so keys in
	 * the second file replace the defaults. Every failure is only logged, which can leave props
	 * empty.
	 */
	private static void loadQuartzPropertiesFile(final Properties props) {
		{ // Load the default properties file present in the classpath
			ClassLoader cl = ServiceSchedulerConfiguration.class
					.getClassLoader();
			if (cl == null) {
				// get Thread context class loader
				cl = Thread.currentThread().getContextClassLoader();
			}

			if (cl == null) {
				getLog().warn(
						"Unable to find a class loader on the current thread or class.");
			} else {

				InputStream in = cl.getResourceAsStream( "org/quartz/" + QUARTZ_PROPERTIES_FILE );

				if (in == null) {
					getLog().warn( "Default " + QUARTZ_PROPERTIES_FILE + " not found in class path");
				} else {
					try {
						props.load(in);
					} catch (IOException ioe) {
						getLog().warn("Resource properties file (org/quartz/" + QUARTZ_PROPERTIES_FILE + ") could not be read from the classpath.", ioe);
					} finally {
						try {
							in.close();
						} catch (IOException ignore) {
							/* ignore */
						}
					}
				}

			}
		}

		// A missing file is the normal case, so it is logged at debug level only.
		String quartzPropsFile = Utils.expand( Utils.EF_CONF_DIR + QUARTZ_PROPERTIES_FILE );
		try (final FileInputStream inStream = new FileInputStream(quartzPropsFile)) {
			props.load(inStream);
		} catch (FileNotFoundException e) {
			// file not found; this is the standard way to configure quartz so it does not need to be a warning/severe/...
			getLog().debug("No properties file (" + quartzPropsFile + ")");
		} catch (IOException e) {
			getLog().warn( "Cannot read properties file (" + quartzPropsFile + ")" , e );
		}
	}

	/**
	 * Returns the <code>dataSourceURL</code> property.
	 * 
	 * @return The url of the database used to store triggers, results and
	 *         events.
	 */
	public static String getDataSourceURL() throws MissingConfigurationException {
		// Nothing is cached when the setting is missing, so every call throws again until it is
		// configured.
		if (dataSourceURL != null) {
			return dataSourceURL;
		}
		// The scheduler-specific property takes precedence over the general database one.
		String res = getProperty(EF_TRIGGERS_DB_URL);
		if (isVoid(res)) {
			res = getProperty(EF_DB_URL);
		}
		if (isVoid(res)) {
			// throw an exception when it is not set
			throw new MissingConfigurationException("Missing (" + EF_DB_URL + ") configuration parameter");
		}
		dataSourceURL = res;
		return dataSourceURL;
	}

	/**
	 * Returns the <code>dataSourceUserName</code> property.
	 * 
	 * @return The name of the user used to connect to the database.
	 */
	static String getDataSourceUserName() throws MissingConfigurationException {
		if (dataSourceUserName != null) {
			return dataSourceUserName;
		}
		String res = getProperty(EF_TRIGGERS_DB_USER_NAME);
		if (isVoid(res)) {
			res = getProperty(EF_DB_USER_NAME);
		}
		// Falls back to the admin user. This throws MissingConfigurationException when no admin
		// name is configured either.
		if (isVoid(res)) {
			res = getDataSourceAdminName();
			getLog().info("Missing (" + EF_DB_USER_NAME + ") configuration parameter using user (" + res + ")");
		}
		dataSourceUserName = res;
		return dataSourceUserName;
	}

	/**
	 * Returns the <code>dataSourceUserPassword</code> property.
	 * 
	 * @return The password of the user used to connect to the database.
	 */
	static String getDataSourceUserPassword() throws MissingConfigurationException {
		if (dataSourceUserPassword != null) {
			return dataSourceUserPassword;
		}
		String res = getProperty(EF_TRIGGERS_DB_USER_PASSWORD);
		if (isVoid(res)) {
			res = getProperty(EF_DB_USER_PASSWORD);
		}
		// Falls back to the admin password. This throws when no admin password is configured
		// either.
		if (isVoid(res)) {
			res = getDataSourceAdminPassword(); 
			getLog().info("Missing (" + EF_DB_USER_PASSWORD+ ") configuration parameter, using user (" + getDataSourceAdminName() + ") password" );
		}
		dataSourceUserPassword = res;
		return dataSourceUserPassword;
	}

	/**
	 * Returns the <code>dataSourceAdminName</code> property.
	 * 
	 * @return The name of the admin user used to connect to the database.
	 */
	public static String getDataSourceAdminName() throws MissingConfigurationException {
		if (dataSourceAdminName != null) {
			return dataSourceAdminName;
		}
		String res = getProperty(EF_TRIGGERS_DB_ADMIN_NAME);
		if (isVoid(res)) {
			res = getProperty(EF_DB_ADMIN_NAME);
		}
		if (isVoid(res)) {
			throw new MissingConfigurationException("Missing (" + EF_DB_ADMIN_NAME + ") configuration parameter");
		}
		dataSourceAdminName = res;
		return dataSourceAdminName;
	}

	/**
	 * Returns the <code>dataSourceAdminPassword</code> property.
	 * 
	 * @return The password of the admin user used to connect to the database.
	 */
	public static String getDataSourceAdminPassword() throws MissingConfigurationException {
		if (dataSourceAdminPassword != null) {
			return dataSourceAdminPassword;
		}
		String res = getProperty(EF_TRIGGERS_DB_ADMIN_PASSWORD);
		if (isVoid(res)) {
			res = getProperty(EF_DB_ADMIN_PASSWORD);
		}
		if (isVoid(res)) {
			throw new MissingConfigurationException("Missing (" + EF_DB_ADMIN_PASSWORD + ") configuration parameter");
		}
		dataSourceAdminPassword = res;
		return dataSourceAdminPassword;
	}

	public static DatabaseSystem getDatabaseSystem()throws MissingConfigurationException {
		if (database == null) {
			final String url = getDataSourceURL();

			//find a value in DatabaseSystem
			for (DatabaseSystem db : DatabaseSystem.values()) {
				if (url.startsWith("jdbc:" + db + ":")) {
					database = db;
					break;
				}
			}
		
			if( database == null ) {
				database = DatabaseSystem.CUSTOM;
			}
		}

		return database;
	}

	private static String getJobStoreDriverDelegateClass() throws MissingConfigurationException {
		final DatabaseSystem ds = getDatabaseSystem();
		return ds.getDelegate();
	}

	/**
	 * Throws, for example, for CUSTOM when neither ef.triggers.db.driver nor ef.db.driver is set.
	 */
	public static String getDataSourceDriver() throws MissingConfigurationException {
		final String driver = getDatabaseSystem().getDriver();
		if( isVoid( driver ) ) {
			throw new MissingConfigurationException("Missing (" + EF_DB_DRIVER + ") configuration parameter");			
		}
		return driver;
	}

	/**
	 * Order matters: file defaults first, then the cluster settings, then the fixed overrides.
	 * Because of this order, the instance name, job store and data source settings always replace
	 * the file values.
	 */
	static Properties getQuartzProperties() throws MissingConfigurationException {
		//Here we read all properties and override them with our specific settings
		final Properties props = new Properties();
		// Settings that are neither overridden here nor set in a file keep their Quartz defaults.
		loadQuartzPropertiesFile(props);

		//override the default to manage a cluster
		if (LicenseUtil.isEnterprise() && (getTriggerStoreType() == TriggerStoreType.db)) {
			// Clustering is configured only for the database store. RAM-store configurations never
			// get these settings.
			setupEnterpriseProperties(props);
		}
	
		//now overwrite default properties
		props.setProperty("org.quartz.scheduler.instanceName", "RaldaNorScheduler");
		
		// An unset, unparsable or non-positive value keeps the threadCount from the loaded files.
		if (getTriggerThreads() > 0) {
			props.setProperty("org.quartz.threadPool.threadCount", "" + getTriggerThreads());
		} 
		
		switch (getTriggerStoreType()) {
			case ram:
				//INFO this is a general purpose jobstore (single node only)
				props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
				break;
			case db:
			default:
				//INFO this is a general purpose jobstore useful for single node and multinode deployment
				props.setProperty("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
				// These getters are called only for the database store, so a RAM store needs no
				// database settings at all.
				props.setProperty("org.quartz.jobStore.driverDelegateClass",getJobStoreDriverDelegateClass());
				props.setProperty("org.quartz.jobStore.dataSource", DATA_SOURCE_NAME);
		
				props.setProperty("org.quartz.dataSource." + DATA_SOURCE_NAME + ".driver",	getDataSourceDriver());
				props.setProperty("org.quartz.dataSource." + DATA_SOURCE_NAME + ".URL", getDataSourceURL());
				props.setProperty("org.quartz.dataSource." + DATA_SOURCE_NAME + ".user", getDataSourceUserName());
				props.setProperty("org.quartz.dataSource." + DATA_SOURCE_NAME + ".password", getDataSourceUserPassword());
		
				// threadCount must be present by now, either from ef.triggers.threads or from a
				// loaded file. Otherwise parseInt receives null and throws NumberFormatException.
				props.setProperty("org.quartz.dataSource." + DATA_SOURCE_NAME + ".maxConnections", getMaxConnections(Integer.parseInt(props.getProperty("org.quartz.threadPool.threadCount"))));
				
				break;
		}

		return props;
	}

	/**
	 * "AUTO" lets Quartz generate a distinct instance id for each node. A configured check-in
	 * interval is kept; otherwise it defaults to 20000 ms.
	 */
	private static void setupEnterpriseProperties(final Properties props) {
		props.setProperty("org.quartz.scheduler.instanceId", "AUTO");
		props.setProperty("org.quartz.jobStore.isClustered", "true");
		
		if( isVoid( props.getProperty("org.quartz.jobStore.clusterCheckinInterval") ) ) {
			//default check-in every 20 seconds
			props.setProperty("org.quartz.jobStore.clusterCheckinInterval",	"20000");
		}
	}

	/**
	 * The default is the thread count plus 5. For example, 10 threads give 15 connections, unless
	 * ef.triggers.db.maxConnections is positive, in which case that value is used as is.
	 */
	private static String getMaxConnections(int numberOfThreads) {

		int numberOfMaxConnections = numberOfThreads + 5;
		if(getDataSourceMaxConnections() > 0) {
			numberOfMaxConnections = getDataSourceMaxConnections();
		}

		return "" + numberOfMaxConnections;
	}

	/**
	 * valueOf is case-sensitive. Any value other than exactly "ram" or "db" throws
	 * IllegalArgumentException, and an unset property means "db".
	 */
	static TriggerStoreType getTriggerStoreType() {
		return TriggerStoreType.valueOf(getProperty(EF_TRIGGERS_JOBSTORE, TriggerStoreType.db.name()));
	}

	/**
	 * @return The initial delay in seconds; negative values fall back to the
	 *         default.
	 */
	static int getInitDelaySecs() {
		// An unparsable value yields 20 through getIntProp. A negative value also yields 20, and
		// zero is kept.
		int initDelay = getIntProp( EF_TRIGGERS_INIT_DELAY, DEFAULT_EF_TRIGGERS_INIT_DELAY);
		return initDelay >= 0 ? initDelay : DEFAULT_EF_TRIGGERS_INIT_DELAY;
	}

	/**
	 * An absent property yields defaultValue. An unparsable one is logged and also yields
	 * defaultValue, so callers never see NumberFormatException.
	 */
	private static int getIntProp(String propName, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.parseInt(getProperty(propName,	"" + defaultValue));
		} catch (NumberFormatException exc) {
			getLog().error( String.format("Error parsing integer property (%s): %s", propName, exc.getMessage()));
		}
		return value;
	}

	/**
	 * @return The total number of concurrent tasks will be executed to run
	 *         triggers.
	 */
	private static int getTriggerThreads() {
		// -1 marks the setting as not configured.
		return getIntProp(EF_TRIGGERS_THREADS, -1 );
	}

	/**
	 * @return The maximum number of database connections, or -1 when not
	 *         configured.
	 */
	private static int getDataSourceMaxConnections() {
		return getIntProp(EF_TRIGGERS_MAX_CONNECTION, -1 );
	}

	/**
	 * Looked up on every call rather than held in a static field.
	 */
	private static Log getLog() {
		return LogFactory.getLog(ServiceSchedulerConfiguration.class);
	}

}
