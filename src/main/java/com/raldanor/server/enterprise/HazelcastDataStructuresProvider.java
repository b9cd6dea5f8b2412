/*
 * Starts one Hazelcast member from an XML config file and hands out named cluster-wide maps,
 * atomic longs and locks for spooler, license and failed-login state. The constructor does all the
 * setup: it sets the logging property, loads the config, rewrites the network and join settings
 * for a single-host or multi-host cluster, and only then starts the instance. Each accessor looks
 * up a structure by a fixed name on that instance, so every member using the same name sees the
 * same data. Tasks can run on all members or on chosen ones, and each result is keyed by that
 * member's host string.
 */
package com.raldanor.server.enterprise;

import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.HazelcastLoggerFactory;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.collect.EvictingQueue;
import com.hazelcast.config.Config;
import com.hazelcast.config.FileSystemXmlConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

public class HazelcastDataStructuresProvider implements FullDataStructureProvider {

	public static final String HAZELCAST_CONFIG_SYSPROP = "hazelcast.config";
	static final String PARAM_HOSTS = "ef.enterprise.servers";
	static final String EF_CLUSTER_NAME = "RaldaNorCluster";
	static final String HAZEL_CONF_FILE = "hazelcast.xml";
	/**
	 * Port used when an endpoint has no ":port" part or when no endpoint matches a local address.
	 */
	static final int DEFAULT_PORT = 7800;
	static final String DEFAULT_EXECUTOR_SERVICE = "ExecutorService";

	/* The name of the map that keeps session's id per server */
	static final String SPOOLER_GUESTS_MAP_NAME = "spooler.guests.map";
	/* The name of the map that keeps sessions data */
	static final String SPOOLER_MAP_NAME = "spooler.map";
	/* The name of the shared atomic long that keeps the time reaper last run */
	static final String SPOOLER_REAPER_TIMESTAMP_NAME = "spooler.reaper.timestamp";
	/* The name of the shared atomic long that keeps the number of initialized spoolers */
	static final String SPOOLERS_INIT_FLAG_NAME = "spoolers.init.atomicnumber";

	/**
	 * Joined with a license id to name one atomic counter per license.
	 */
	static final String LICENSE_COUNTER_PREFIX = "license.counter.";
	static final String LICENSE_SESSION_MAP = "license.session.map";
	static final String LICENSE_LOCK = "license.lock";

	/**
	 * Besides naming the failed-login map, this name is used when backup counts are set in
	 * multi-server mode.
	 */
	static final String FAILED_LOGINS_MAP = "failed.logins.map";
	/**
	 * Created once in the constructor; every accessor and execute call goes through this instance.
	 */
	private final HazelcastInstance hazelInstance;

	static int instances = 0;

	public HazelcastDataStructuresProvider() throws FileNotFoundException {

		// Set before the instance is created so that Hazelcast logs through the RaldaNor logger
		// factory.
		System.setProperty("hazelcast.logging.class",
				HazelcastLoggerFactory.class.getName());

		Config config = new FileSystemXmlConfig(getConfigPath());

		// The enterprise flag decides between the multi-host setup driven by server properties and
		// the loopback-only single setup; this must happen before the instance starts, since
		// changes to the config afterwards are not applied.
		setupConfiguration(config, LicenseUtil.isEnterprise());

		getLog().info("Hazelcast startup begin");

		hazelInstance = Hazelcast.newHazelcastInstance(config);

		setupCluster(hazelInstance.getCluster());

		getLog().info("Hazelcast completed the startup");
	}

	/**
	 * A non-blank hazelcast.config system property wins; otherwise hazelcast.xml from the
	 * RaldaNor conf directory is used.
	 */
	private String getConfigPath() {
		String configPath = System.getProperty(HAZELCAST_CONFIG_SYSPROP);
		if (configPath == null || configPath.trim().length() == 0) {
			configPath = Utils.getConfFile(HAZEL_CONF_FILE).getAbsolutePath();
		}
		return configPath;
	}

	@Override
	public void init() {
	}

	@Override
	public void shutdown() {
		hazelInstance.getLifecycleService().shutdown();
	}

	protected final Config setupConfiguration(Config config,
			boolean multiServer) {

		if (multiServer) {
			return setupConfigurationMulti(config);
		} else {
			return setupConfigurationSingle(config);
		}
	}

	/**
	 * Finds the endpoint whose host is a local address, binds to it, lists every configured
	 * endpoint as a TCP/IP join member and sizes the map backups.
	 */
	protected Config setupConfigurationMulti(Config config) {
		List<String> endpoints = getEndpoints(Utils.getProperty(
				HazelcastDataStructuresProvider.PARAM_HOSTS));

		String localEndpoint = getLocalEndpoint(endpoints);
		String bindAddress = getAddress(localEndpoint);
		int port = getPort(localEndpoint);

		getLog().info(new StringBuilder().append("Bind to local address (").
				append(bindAddress).append("), port (").append(port).append(")").
				toString());

		NetworkConfig network = config.getNetworkConfig();

		// With no local endpoint the address is empty, the interface list is left as the XML file
		// gives it, and the port falls back to 7800.
		if (!Utils.isVoid(bindAddress)) {
			network.getInterfaces().clear().addInterface(bindAddress)
			.setEnabled(true);
		}
		network.setPort(port);
		// Keeps the member on exactly the configured port, so the host:port that the other members
		// join matches where it listens.
		network.setPortAutoIncrement(false);

		JoinConfig join = network.getJoin();
		for (String address : endpoints) {
			if (!Utils.isVoid(address)) {
				join.getTcpIpConfig().addMember(address);
			}
		}

		join.getTcpIpConfig().setEnabled(true);

		setBackupCounts(config);

		return config;
	}

	private int getPort(String endpoint) {
		int port = DEFAULT_PORT;
		if (endpoint != null) {
			String[] ipPort = endpoint.split(":");
			port = ipPort.length > 1 ? Integer.parseInt(ipPort[1]) : DEFAULT_PORT;
		}

		return port;
	}

	private String getAddress(String endpoint) {
		if (endpoint != null) {
			return endpoint.split(":")[0].trim();
		}

		return "";
	}

	/**
	 * Returns the first listed endpoint whose host part is a local IP, or "" when none is; only
	 * the first match counts if several are local.
	 */
	private String getLocalEndpoint(List<String> endpoints) {
		for (String endpoint : endpoints) {
			String address = endpoint.split(":")[0];
			if (Utils.isLocalIp(address)) {
				return endpoint;
			}
		}

		return "";
	}

	/**
	 * Splits on commas and trims each part, dropping blanks, so "a:1, ,b" yields ["a:1", "b"].
	 */
	private List<String> getEndpoints(String hostsProperty) {
		List<String> endpoints = new ArrayList<String>();

		for (String address : hostsProperty.split(",")) {
			address = address.trim();
			if (!Utils.isVoid(address)) {
				endpoints.add(address);
			}
		}
		return endpoints;
	}

	/**
	 * Limits the member to the loopback interface and lists only itself as a TCP/IP member; the
	 * port and the join enabled flag come from the XML file.
	 */
	protected Config setupConfigurationSingle(Config config) {

		NetworkConfig network = config.getNetworkConfig();
		network.getInterfaces().clear().addInterface("127.0.0.1").setEnabled(true);

		JoinConfig join = network.getJoin();

		join.getTcpIpConfig().addMember("127.0.0.1");

		return config;
	}

	/**
	 * Uses the number of configured TCP/IP members, not the members that actually joined; with
	 * three hosts the backup count is 2, so each entry of the four maps has a copy on every
	 * member.
	 */
	private void setBackupCounts(Config config) {
		int numMembers = config.getNetworkConfig().getJoin().getTcpIpConfig().getMembers().size();
		if (numMembers == 0) {
			getLog().error("There are no members configured into the RaldaNor cluster. " +
					"Please check parameter (" + PARAM_HOSTS + ") into $EF_ROOT/server.conf"); 
		}

		// An empty host list gives 0 backups instead of -1.
		int backupCount = numMembers > 0 ? numMembers - 1 : 0;

		// This value is only logged: it is true just when all four maps have read-backup-data
		// enabled in the XML file.
		boolean readBackupEnable = config.getMapConfig(SPOOLER_GUESTS_MAP_NAME).isReadBackupData() &&
				config.getMapConfig(SPOOLER_MAP_NAME).isReadBackupData() && 
				config.getMapConfig(LICENSE_SESSION_MAP).isReadBackupData() &&
				config.getMapConfig(FAILED_LOGINS_MAP).isReadBackupData();

		getLog().info(new StringBuilder().append("Setting backup count to (").append(backupCount).
				append("), is read-backup enabled (").append(readBackupEnable).append(")").toString());

		config.getMapConfig(SPOOLER_MAP_NAME).setBackupCount(backupCount);
		config.getMapConfig(SPOOLER_GUESTS_MAP_NAME).setBackupCount(backupCount);
		config.getMapConfig(LICENSE_SESSION_MAP).setBackupCount(backupCount);
		config.getMapConfig(FAILED_LOGINS_MAP).setBackupCount(backupCount);
	}

	private Cluster setupCluster(Cluster cluster) {
		return cluster;
	}

	@Override
	public IMap<String, List<String>> getSpoolerGuestsMap() {
		return hazelInstance.getMap(SPOOLER_GUESTS_MAP_NAME);
	}

	@Override
	public IMap<String, Spooler> getSpoolerMap() {
		return hazelInstance.getMap(SPOOLER_MAP_NAME);
	}

	@Override
	public IAtomicLong getReaperTimestamp() {
		return hazelInstance.getAtomicLong(SPOOLER_REAPER_TIMESTAMP_NAME);
	}

	@Override
	public IAtomicLong getSpoolersInitFlag() {		
		return hazelInstance.getAtomicLong(SPOOLERS_INIT_FLAG_NAME);
	}

	private Log getLog() {
		return LogFactory.getLog(getClass());
	}

	@Override
	public IMap<String, SessionDetails> getSessionMap() {
		return hazelInstance.getMap(LICENSE_SESSION_MAP);
	}

	@Override
	public IAtomicLong getLicenseCounter(String licenseId) {
		// For license id "abc" the counter is named "license.counter.abc", shared by all members.
		return hazelInstance.getAtomicLong(new StringBuilder(LICENSE_COUNTER_PREFIX).
				append(licenseId).toString());
	}

	@Override
	public ILock getLicenseLock() {
		return hazelInstance.getLock(LICENSE_LOCK);
	}

	@Override
	public IMap<String, EvictingQueue<Long>> getFailedLogins() {
		return hazelInstance.getMap(FAILED_LOGINS_MAP);
	}

	@Override
	public <T> Map<String, T> execute ( Callable<T> task, long timeout , TimeUnit unit) throws TimeoutException, InterruptedException,
	ExecutionException {

		return executeOnMembers(task, hazelInstance.getCluster().getMembers(), timeout, unit);
	}
	
	@Override
	public <T> Map<String, T> execute(Callable<T> task, Set<String> memberAddresses, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return executeOnMembers(task, getMembers(memberAddresses), timeout, unit);
	}
	
	/**
	 * Keeps the current cluster members whose host string is in the given set; addresses that
	 * match no member are ignored, so an empty result submits the task to no one.
	 */
	private Set<Member> getMembers(Set<String> memberAddresses) {
		Set<Member> members = new HashSet<Member>();
		for ( Member member : hazelInstance.getCluster().getMembers() ) {
			if ( memberAddresses.contains( member.getSocketAddress().getHostString() ) ) {
				members.add (member);
			}
		}
		
		return members;
	}

	/**
	 * Submits the task to each given member through the named executor, then waits on the futures
	 * one after another.
	 */
	private <T> Map<String, T> executeOnMembers(Callable<T> task, Set<Member> memberSet, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {           
		IExecutorService executorService = hazelInstance.getExecutorService(DEFAULT_EXECUTOR_SERVICE);

		Map<Member, Future<T>> futuresMap = executorService.submitToMembers(task, memberSet);
		Map<String, T> resultsMap = new HashMap<String, T>();

		for ( Entry<Member, Future<T>> entry : futuresMap.entrySet() ) {
			// The timeout applies to each future separately, so the total wait can reach the
			// member count times the timeout; the first failure or timeout throws and the results
			// gathered so far are dropped.
			T result = entry.getValue().get( timeout, unit );
			// Results are keyed by host string, so if two members share a host only the last one
			// read stays in the map.
			resultsMap.put ( entry.getKey().getSocketAddress().getHostString(), result ); 
		}            	

		return resultsMap;    
	}

	@Override
	public String getLocalMember() {
		// Host string of this member's socket address, in the same form as the keys of execute
		// results and the entries of getMembers.
		return hazelInstance.getCluster().getLocalMember().getSocketAddress().
				getHostString();
	}

	@Override
	public Set<String> getMembers() {
		Set<String> members = new HashSet<String>();
		for ( Member member : hazelInstance.getCluster().getMembers() ) {
			members.add (  member.getSocketAddress().getHostString() );
		}

		return members;
	}

	@Override
	public Lock getLock(String lockName) {
		return hazelInstance.getLock(lockName);
	}

}
