/*
 * Samples CPU usage of one server through ServerInfo, stores the load average and system CPU load
 * in two data sources, and renders current and historical XML views. The constructor builds the
 * data sources first and then one area graph per configured time interval. Graphs need the
 * statistics spooler path, so creating a Cpu can trigger the spooler lookup in Utils. updateData
 * fills the values and checks the notification threshold. toElem reads them, so before the first
 * update the chart shows 0 %. When the server status is not OK, updating is skipped and toElem
 * emits a warning instead of data.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.charts.AbstractChart;
import com.ef.statistics.charts.BarChart;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Cpu extends AbstractResource {

	private static final String DEDUP_CPU = "admin.stats.cpu.";
	private static final String CPU_THRESHOLD_KEY = "ADMIN_NOTIFICATIONS_CPU_THRESHOLD";

	private final ServerInfo serverInfo;
	/**
	 * Current CPU usage as a percentage (0–100), kept only for the bar chart and the notification.
	 * It starts at 0 until the first successful update.
	 */
	private Double cpuLoad = 0D;
	private DataSource loadAvgDs;
	private DataSource systemCpuLoadDs;
	private static final String LOAD = "load";
	private static final String LOAD_COLOR = "48a2e0";
	private static final String SYSTEM_LOAD = "sys.load";
	private static final Integer PERCENT_FACTOR = 100;

	public Cpu(ScriptletEnvironment raldanor, ServerInfo serverInfo) {
		super(raldanor, "cpu");
		this.serverInfo = serverInfo;
		// Data sources must exist before the graphs, because each graph is given getDsList().
		initializeDsList();
		initializeGraphList();
	}

	private void initializeDsList() {
		loadAvgDs = new DataSource(DataSource.createDsName(getName(), LOAD), LOAD_COLOR,
				Configuration.getHeartbeat(getRaldanor()));
		getDsList().add(loadAvgDs);
		systemCpuLoadDs = new DataSource(DataSource.createDsName(getName(), SYSTEM_LOAD), LOAD_COLOR,
				Configuration.getHeartbeat(getRaldanor()));
		getDsList().add(systemCpuLoadDs);
	}

	private void initializeGraphList() {
		// One graph per interval. Each is named after the load-average data source but receives
		// the full data-source list.
		for (final int timeInterval: Configuration.getGraphTimeIntervals(getRaldanor())) {
			final Graph loadAvgGraph = new Graph(
					Utils.getStatisticsSpoolerPath(getRaldanor()),
					getGraphName(getServerInfo().getHost(), getLoadAvgDs().getName()), getDsList(), getRaldanor(),
					timeInterval, Graph.GraphType.AREA, "Runnables (1m)");
			loadAvgGraph.setUseIntegerYGrid(true);
			getGraphList().add(loadAvgGraph);
		}
	}

	@Override
	public void updateData() {
		getLog().debug("Updating Cpu data.");
		if (checkServerinfoStatus()) {
			// English symbols make the decimal separator '.', which Double.parseDouble requires.
			final DecimalFormat numberFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			final double systemCpuLoad = getServerInfo().getSystemCpuLoad();
			// The load fraction is rounded to two decimals and then scaled: 0.4567 becomes "0.46",
			// which is about 46.
			cpuLoad = Double.parseDouble(numberFormat.format(systemCpuLoad)) * PERCENT_FACTOR;
			final double loadAvg = getServerInfo().getSystemLoadAverage();
			setLoadAvg(loadAvg);

			getLog().debug(String.format("Server %s CPU load: %.1f%%", serverInfo.getHost(), cpuLoad));
			// The body is built, and the threshold read a second time, even when no notification
			// is sent. The dedup id is per host, e.g. "admin.stats.cpu.host1".
			checkAndNotify(CPU_THRESHOLD_KEY, cpuLoad,
					String.format("High CPU load on %s", serverInfo.getHost()),
					String.format("CPU load on host %s is %.1f%%, which exceeds the configured threshold of %d%%.",
							serverInfo.getHost(), cpuLoad, readThreshold(CPU_THRESHOLD_KEY)),
					DEDUP_CPU + serverInfo.getHost());

			getLog().debug(String.format(
					"Updating data with the following information: systemCpuLoad %.2f, cpuLoad %.2f, loadAvg %.5f",
					systemCpuLoad, cpuLoad, loadAvg));
			// Stores the raw fraction (0–1), not the percentage.
			setSystemCpuLoad(systemCpuLoad);
		} else {
			getLog().warn(String.format("Skipping check for unavailable server: %s",
					serverInfo.getHost()));
		}
	}

	private boolean checkServerinfoStatus() {
		// Only status OK counts as available.
		return ServerInfo.Status.OK == serverInfo.getStatus();
	}

	@Override
	public void updateData(FetchData fetchData) {
		// Do nothing
	}

	public Node toHistoricalElem(Document document) {
		final Element viewElem = XmlUtils.createViewElem(document, getName());
		// The historical view lists every graph whatever the server status.
		for (final Graph graph: getGraphList()) {
			viewElem.appendChild(graph.toElem(document));
		}
		return viewElem;
	}

	public Node toElem(Document document) {
		final Element viewElem = XmlUtils.createViewElem(document, getName());
		if (checkServerinfoStatus()) {
			viewElem.appendChild(XmlUtils.createDataItemElem(document, "load-avg", "load-average", String.valueOf(getLoadAvg())));
			viewElem.appendChild(createChartElement(document));
		} else {
			viewElem.appendChild(XmlUtils.createWarningElem(document, "Server Unavailable"));
		}
		return viewElem;
	}

	private Element createChartElement(Document document) {
		// intValue truncates, so 46.9 is shown as 46.
		final String[] seriesNames = {"Current Load: " + cpuLoad.intValue() + " %"};
		final String[] seriesValues = {String.valueOf(cpuLoad.intValue())};
		final String[] colors = {getLoadAvgDs().getChartColorStr()};
		final BarChart chart = new BarChart("cpu", BarChart.BarsPosition.STACKED,
				seriesValues, seriesNames, colors, getRaldanor());
		// The chart scale is fixed at 0–100 to match the percentage.
		chart.setValLabelsInterval(PERCENT_FACTOR);
		chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
		chart.setMax(PERCENT_FACTOR);

		// The chart XML is wrapped in an ef:chart element in the RaldaNor namespace.
		final Element chartElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:chart");
		chartElem.appendChild(chart.toXmlElement(document));
		return chartElem;
	}

	public void setLoadAvg(Double loadAvgValue) {
		getLoadAvgDs().setValue(loadAvgValue);
	}

	public Double getLoadAvg() {
		return getLoadAvgDs().getValue();
	}

	public void setSystemCpuLoad(Double systemCpuLoad) {
		getSystemCpuLoadDs().setValue(systemCpuLoad);
	}

	private ServerInfo getServerInfo() {
		return serverInfo;
	}

	public DataSource getLoadAvgDs() {
		return loadAvgDs;
	}

	public void setLoadAvgDs(final DataSource loadAvgDs) {
		this.loadAvgDs = loadAvgDs;
	}

	public DataSource getSystemCpuLoadDs() {
		return systemCpuLoadDs;
	}

	public void setSystemCpuLoadDs(final DataSource systemCpuLoadDs) {
		this.systemCpuLoadDs = systemCpuLoadDs;
	}
}
