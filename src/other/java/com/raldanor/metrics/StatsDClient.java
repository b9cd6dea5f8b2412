/*
 * Sends counters, timings and gauges as statsd-style text lines to a statistics service. The
 * public constructor picks the transport: an Https client when running on EC2, otherwise NoOp,
 * whose inherited methods drop every call; a failure building Https also falls back to NoOp. Each
 * public metric method delegates to the chosen Client and logs at debug level. Https posts each
 * line asynchronously on its own fixed thread pool and only logs send failures, while Udp sends a
 * datagram on the calling thread. A separate scheduler is created here and handed out by
 * getScheduler, and shutdown closes the client before stopping that scheduler.
 */
package com.raldanor.metrics;

import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.utils.Utils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Provides functionality for communicating with the statistics service.
 */
public class StatsDClient {

	private static final String NISP_STATS_HOST = "metrics-collector.example";

	private static final int NISP_STATS_PORT = 443;

	/**
	 * Thread count of the scheduler; this class only creates and shuts it down, nothing here
	 * schedules work on it.
	 */
	private static final short SCHEDULER_POOL_SIZE = 5;

	private static final int SCHEDULER_POOL_SHUTDOWN_TIMEOUT_MS = 3000;

	private final Client nispClient;

	private final ScheduledExecutorService scheduler;

	/**
	 * Package-private entry point that accepts a ready client, such as a Udp instance, instead of
	 * deciding from the context.
	 */
	@VisibleForTesting
	StatsDClient(Client nispClient) throws IOException {
		super();
		this.nispClient = nispClient;
		scheduler = Executors.newScheduledThreadPool(SCHEDULER_POOL_SIZE);
		MetricsUtils.log().debug(String.format("NISP Client is: %s", nispClient));
	}

	public StatsDClient(RaldaNorContext context) throws IOException {
		this(createNISPClient(context));
		MetricsUtils.log().debug(String.format("Is EF running on AWS? %b", context.isRunningOnEc2()));
	}

	/**
	 * The choice depends only on isRunningOnEc2; an IOException from Https setup disables metrics
	 * by returning NoOp instead of failing construction.
	 */
	private static Client createNISPClient(RaldaNorContext context) {
		try {
			return context.isRunningOnEc2() ? new Https(NISP_STATS_HOST, NISP_STATS_PORT) : new NoOp();
		} catch (IOException e) { //NOSONAR metric issues are not exceptional behavior
			MetricsUtils.log().debug("Error creating statistics HTTP client, metrics collection disabled", e);
			return new NoOp();
		}
	}

	/**
	 * Decrease the specified metric.
	 *
	 * @param metric the metric name
	 * @param tags   the metric tags
	 * @throws IOException if the client cannot send the message
	 */
	public void decrease(String metric, String... tags) throws IOException {
		// A count with delta -1; with Https this becomes a line such as "lic.metric:-1|c".
		nispClient.count(metric, -1, tags);
		MetricsUtils.log().debug(String.format("Decreased: %s", metric));
	}

	/**
	 * Increase the specified metric.
	 *
	 * @param metric the metric name
	 * @param tags   the metric tags
	 * @throws IOException if the client cannot send the message
	 */
	public void increase(String metric, String... tags) throws IOException {
		nispClient.count(metric, 1, tags);
		MetricsUtils.log().debug(String.format("Increased: %s", metric));
	}

	/**
	 * Send the specified timing to the statistics service.
	 *
	 * @param metric     the metric name
	 * @param durationMs the duration in milliseconds
	 * @param tags       the metric tags
	 * @throws IOException if the client cannot send the message
	 */
	public void time(String metric, long durationMs, String... tags) throws IOException {
		nispClient.time(metric, durationMs, tags);
		MetricsUtils.log().debug(String.format("Timed: %s, duration: %d,", metric, durationMs));
	}

	/**
	 * Send the specified value to the statistics service.
	 *
	 * @param metric the metric name
	 * @param value  the gauge value
	 * @param tags   the metric tags
	 * @throws IOException if the client cannot send the message
	 */
	public void gauge(String metric, double value, String... tags) throws IOException {
		nispClient.gauge(metric, value, tags);
		MetricsUtils.log().debug(String.format("Gauged: %s, value: %f", metric, value));
	}

	/**
	 * The client is closed first, then the scheduler is stopped within 3000 ms; neither is
	 * recreated, so the instance is unusable for async work afterwards.
	 */
	public void shutdown() {
		nispClient.close();
		MetricsUtils.shutdown(scheduler, SCHEDULER_POOL_SHUTDOWN_TIMEOUT_MS);
		MetricsUtils.log().debug("Closed statistics clients");
	}

	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	/**
	 * Inherits the empty Client methods, so every metric call and close does nothing.
	 */
	private static class NoOp extends Client {

	}

	/**
	 * An HTTPs client for the statistics service.
	 */
	static class Https extends Client {

		/**
		 * One 3000 ms value serves as connect, socket and pool-lease timeout and as the pooled
		 * connection time to live.
		 */
		private static final short HTTP_TIMEOUT_MS = 3000;

		/**
		 * Used both as pool thread count and max connections per route, so each sending thread can
		 * hold its own connection to the single host.
		 */
		private static final short THREAD_POOL_SIZE = 8;

		/*
		 * A short grace period suffices since socket timeout is set.
		 */

		private static final int THREAD_POOL_SHUTDOWN_TIMEOUT_MS = 3000;

		private final HttpClient httpClient;

		private final String address;

		private final int port;

		private final String licensee;

		private final ExecutorService executors;

		/**
		 * Credentials come from Utils.awsProperties, scoped to this host and port; the same "user"
		 * value becomes the licensee prefix of every metric line.
		 */
		private Https(String address, int port) throws IOException {
			super();

			final Properties credentials = Utils.awsProperties();
			final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(address, port),
					new UsernamePasswordCredentials(credentials.getProperty("user"),
							credentials.getProperty("password")));

			final RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(HTTP_TIMEOUT_MS)
					.setSocketTimeout(HTTP_TIMEOUT_MS)
					.setConnectionRequestTimeout(HTTP_TIMEOUT_MS)
					.build();

			final SSLContext sslContext;
			try {
				sslContext = SSLContext.getInstance("TLS");
				// default trust managers
				sslContext.init(null, null, new SecureRandom());
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				throw new IOException("Error creating SSL context for statistics HTTP client", e);
			}

			final RegistryBuilder<ConnectionSocketFactory> connectionRegistryBuilder = RegistryBuilder.create();
			// Only the "https" scheme is registered with the connection manager.
			final Registry<ConnectionSocketFactory> connectionRegistry = connectionRegistryBuilder.register("https", new SSLConnectionSocketFactory(sslContext)).build();

			// The three nulls take the library defaults; the trailing 3000 ms sets how long a
			// pooled connection may live.
			final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(connectionRegistry, null, null, null, HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			connectionManager.setDefaultMaxPerRoute(THREAD_POOL_SIZE);

			this.httpClient = HttpClients.custom()
					.setConnectionManager(connectionManager)
					.setDefaultCredentialsProvider(credentialsProvider)
					.setDefaultRequestConfig(requestConfig)
					.build();
			this.address = address;
			this.port = port;
			this.licensee = credentials.getProperty("user");
			this.executors = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		}

		@Override
		public void count(String metric, long delta, String... tags) throws IOException {
			// Example: licensee "lic", metric "login", delta 1, tags {"env:prod"} gives
			// "lic.login:1|c|#env:prod".
			final String payload = String.format("%s.%s:%d|c%s", licensee, metric, delta, formatTags(tags));
			sendMetric(payload);
		}

		@Override
		public void time(String metric, long durationMs, String... tags) throws IOException {
			final String payload = String.format("%s.%s:%d|ms%s", licensee, metric, durationMs, formatTags(tags));
			sendMetric(payload);
		}

		@Override
		public void gauge(String metric, double value, String... tags) {
			// Example with no tags: licensee "lic", metric "load", value 0.5 gives
			// "lic.load:0.500000|g", since %f prints six decimals.
			final String payload = String.format("%s.%s%s:%f|g", licensee, metric, formatTags(tags), value);
			sendMetric(payload);
		}

		@Override
		public void close() {
			MetricsUtils.shutdown(executors, THREAD_POOL_SHUTDOWN_TIMEOUT_MS);
		}

		/**
		 * The request is built on the caller's thread and executed on the pool, so the method
		 * returns at once and send errors never reach the caller; consuming the entity lets the
		 * connection go back to the pool.
		 */
		private void sendMetric(String payload) {
			final HttpPost request = new HttpPost(String.format("https://%s:%d/statsd", address, port));
			request.addHeader(HttpHeaders.CONTENT_TYPE, "text/plain");
			request.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
			executors.submit(() -> {
				try {
					final HttpResponse response = httpClient.execute(request);
					EntityUtils.consumeQuietly(response.getEntity());
				} catch (ConnectTimeoutException | SocketTimeoutException e) { //NOSONAR the no-data circumstance is not always error, but it should not make stuff fail, ensure that during logging
					MetricsUtils.log().debug(String.format("Timeout sending data to %s:%d", address, port), e);
				} catch (IOException e) { //NOSONAR the no-data circumstance is not always error, but it should not make stuff fail, ensure that during logging
					MetricsUtils.log().debug(String.format("Error sending data to %s:%d", address, port), e);
				}
			});
		}

	}

	/**
	 * UDP statsd client; the licensee is read from the EC2 instance Owner tag.
	 */
	@VisibleForTesting
	static class Udp extends Client {

		private final DatagramSocket socket;

		private final String addr;

		private final int port;

		private final String licensee;

		/**
		 * Construction makes a blocking HTTP read for the licensee, so a failed lookup throws
		 * IOException out of the constructor.
		 */
		Udp(String addr, int port) throws IOException {
			super();
			socket = new DatagramSocket();
			this.addr = addr;
			this.port = port;
			licensee = findLicenseOwnerOnEc2();
		}

		private String findLicenseOwnerOnEc2() throws IOException {
			// All lines of the response are joined with "\n" into the licensee string.
			try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new URL("http://169.254.169.254/latest/meta-data/tags/instance/Owner").openStream(), StandardCharsets.UTF_8))) {
				return reader.lines().collect(Collectors.joining("\n"));
			}
		}

		@Override
		public void count(String metric, long delta, String... tags) throws IOException {
			sendImpl(String.format("%s.%s:%d|c%s", licensee, metric, delta, formatTags(tags)));
		}

		private void sendImpl(String message) throws IOException {
			// After close, sends are skipped without error instead of throwing.
			if (!socket.isClosed()) {
				final byte[] buffer = message.getBytes(Charsets.UTF_8);
				// The host name is resolved on every send rather than once at construction.
				socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(addr), port));
			}
		}

		@Override
		public void time(String metric, long durationMs, String... tags) throws IOException {
			sendImpl(String.format("%s.%s:%d|ms%s", licensee, metric, durationMs, formatTags(tags)));
		}

		@Override
		public void gauge(String metric, double value, String... tags) throws IOException {
			sendImpl(String.format("%s.%s:%f|g%s", licensee, metric, value, formatTags(tags)));
		}

		@Override
		public void close() {
			socket.close();
		}

	}

	/**
	 * Base for all transports: the empty defaults let NoOp drop everything and let subclasses
	 * override only what they send.
	 */
	private abstract static class Client {

		void count(String metric, long delta, String... tags) throws IOException {
		}

		void time(String metric, long durationMs, String... tags) throws IOException {
		}

		void gauge(String metric, double value, String... tags) throws IOException {
		}

		void close() {
		}

		/**
		 * Example: {"a:1","b:2"} gives "|#a:1,b:2"; calling with no tags passes an empty array,
		 * which gives "".
		 */
		String formatTags(String[] tags) {
			if (tags.length == 0) {
				return "";
			}
			return String.format("|#%s", String.join(",", tags));
		}

	}

}
