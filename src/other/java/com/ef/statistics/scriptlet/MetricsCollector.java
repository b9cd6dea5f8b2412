/*
 * Collects one round of server metrics and formats each as a StatsD-style string. It builds a
 * composite of metric sources: CPU, session spooler disk use, jobs, each installed license, memory
 * and spoolers, plus users when a base license element exists. CPU and memory read the local
 * server's info. Each metric the composite produces is formatted, and any that format to an empty
 * string are logged and dropped.
 */
package com.ef.statistics.scriptlet;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.metrics.CompositeMetrics;
import com.ef.statistics.metrics.CpuMetrics;
import com.ef.statistics.metrics.FilesystemMetrics;
import com.ef.statistics.metrics.JobMetrics;
import com.ef.statistics.metrics.LicenseMetrics;
import com.ef.statistics.metrics.MemoryMetrics;
import com.ef.statistics.metrics.Metric;
import com.ef.statistics.metrics.MetricFormatter;
import com.ef.statistics.metrics.SpoolerMetrics;
import com.ef.statistics.metrics.StatsdMetricFormatter;
import com.ef.statistics.metrics.UserMetrics;
import com.ef.statistics.resources.Cpu;
import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.resources.Jobs;
import com.ef.statistics.resources.License;
import com.ef.statistics.resources.Memory;
import com.ef.statistics.resources.Spoolers;
import com.ef.statistics.resources.Users;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetricsCollector {

    private final ScriptletEnvironment raldanor;

    public MetricsCollector(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    public List<String> getMetricList() {
        final List<String> result = new ArrayList<>();
        final CompositeMetrics compositeMetrics = new CompositeMetrics();
        final MetricFormatter statsdFormatter = new StatsdMetricFormatter();

        // Only the local server's info is used, so CPU and memory metrics describe this host
        // alone.
        final ServerInfo localServerInfo = raldanor.getPerformance().getLocalServer();

        compositeMetrics.add(new CpuMetrics(raldanor, new Cpu(raldanor, localServerInfo)));

        compositeMetrics.add(new FilesystemMetrics(raldanor,
                new FileSystem(raldanor, Utils.getSessionSpoolersPath(raldanor), "sessionSpoolers")));
        compositeMetrics.add(new JobMetrics(raldanor, new Jobs(raldanor)));

        final NodeList licenses = LicenseUtils.getLicensesListElem(raldanor);
        // A null license list adds no license metrics; otherwise each list item is cast to an
        // Element and yields its own LicenseMetrics.
        if (licenses != null) {
            for (int i = 0; i < licenses.getLength(); i++) {
                compositeMetrics.add(new LicenseMetrics(raldanor, new License(raldanor, (Element) licenses.item(i))));
            }
        }
        compositeMetrics.add(new MemoryMetrics(raldanor, new Memory(raldanor, localServerInfo)));
        compositeMetrics.add(new SpoolerMetrics(raldanor, new Spoolers(raldanor, Utils.getSpoolersPath(raldanor))));

        final Element efBaseElem = LicenseUtils.getEfBaseLicenseElem(raldanor);
        // User metrics need the base license element, so without it no user metrics are produced.
        if (efBaseElem != null) {
            compositeMetrics.add(new UserMetrics(raldanor, new Users(raldanor, efBaseElem)));
        }

        for (Metric<String> metric : compositeMetrics.produceMetrics()) {
            final String metricFormatted = statsdFormatter.format(metric);
            // An empty formatted string marks a metric that could not be formatted; it is logged
            // and skipped, so the result may hold fewer strings than metrics produced.
            if (metricFormatted.isEmpty()) {
                raldanor.getLog(getClass().getName()).error("Unable to format metrics");
            } else {
                result.add(metricFormatted);
            }
        }
        return result;
    }

}
