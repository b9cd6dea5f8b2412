/*
 * Base class for a monitored resource. It holds its name, environment, data sources and graphs,
 * which subclasses fill, plus a notification service obtained in the constructor. Subclasses
 * sample values in updateData. They call checkAndNotify with a percentage, which reads a threshold
 * from an environment property and sends an admin warning when the value is above it. The
 * constructor calls the overridable createNotificationService, so an override runs before the
 * subclass constructor body and can rely only on raldanor and name.
 */
package com.ef.statistics.resources;

import com.ef.EfUtils;
import com.ef.notifications.service.NotificationService;
import com.ef.notifications.service.NotificationServiceException;
import com.ef.notifications.service.NotificationServiceParameters;
import com.ef.statistics.Utils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.rrd4j.core.FetchData;

public abstract class AbstractResource {

    /**
     * Percentage threshold used whenever the configured one is missing, unparsable or outside
     * 0–100.
     */
    protected static final int DEFAULT_THRESHOLD = 95;
    private String name;
    private ScriptletEnvironment raldanor;
    private List<DataSource> dsList;
    private List<Graph> graphList;

    private final NotificationService notificationService;

    public AbstractResource(ScriptletEnvironment raldanor, String name) {
        this.raldanor = raldanor;
        this.name = name;
        this.dsList = new ArrayList<>();
        this.graphList = new ArrayList<>();
        notificationService = createNotificationService();
    }

    protected NotificationService createNotificationService() {
        return NotificationService.getInstance(raldanor);
    }

    public abstract void updateData();

    public abstract void updateData(FetchData fetchData);

    protected static double retrieveValue(FetchData fetchData, String dsName) {
        // Only the first sample of the named series is used. A null or empty series throws
        // IllegalArgumentException with no message.
        final double[] values = fetchData.getValues(dsName);
        if (Utils.isEmpty(values)) {
            throw new IllegalArgumentException();
        }
        return values[0];
    }

    protected String getGraphName(String graphNamePrefix, String dsName) {
        // Example: prefix "host1" and dsName "load" give "host1_load".
        return graphNamePrefix + Utils.GRAPH_NAME_SEPARATOR + dsName;
    }

    protected Log getLog() {
        // The logger is named after the runtime subclass, not this class.
        return getRaldanor().getLog(getClass().getName());
    }

    protected void checkAndNotify(String thresholdKey, double measuredPercent, String title, String body, String dedupId) {
        int threshold = readThreshold(thresholdKey);
        // A threshold of 0 turns notifications off for that key.
        if (threshold == 0) {
            getLog().debug(String.format("Notifications disabled for %s (threshold=0).", thresholdKey));
            return;
        }
        // The comparison is strict: with threshold 95, a value of 95 sends nothing and 95.5 sends.
        // A notification is sent on every call above the threshold, with dedupId passed along to
        // the service.
        if (measuredPercent > threshold) {
            sendNotification(title, body, dedupId);
        }
    }

    private void sendNotification(String title, String body, String dedupId) {
        getLog().info(String.format("Sending admin notification: title='%s', dedupId='%s'", title, dedupId));
        NotificationServiceParameters params = NotificationServiceParameters.builder()
                .severity("WARNING")
                .category("SYSTEM")
                .role("ADMIN")
                .title(title)
                .body(body)
                .dedupId(dedupId)
                .build();

        try{
            notificationService.executeCreateNotification(params);
        } catch (NotificationServiceException e){
            getLog().error(String.format("Failed to send notification for dedupId '%s': %s", dedupId, e.getMessage()) , e);
        }
    }


    protected int readThreshold(String key) {
        final String property = raldanor.getEnvironment().getProperty(key);
        // A missing or void property falls back to the default of 95.
        if(EfUtils.isVoid(property)){
            return DEFAULT_THRESHOLD;
        }
        try {
            // The value is trimmed before parsing: " 80 " gives 80, "150" gives 95 with a warning,
            // and "abc" gives 95 with a warning.
            final int value = Integer.parseInt(property.trim());
            if (value < 0 || value > 100) {
                getLog().warn(String.format("Property %s value %d is out of range [0, 100]; using default %d", key, value, DEFAULT_THRESHOLD));
                return DEFAULT_THRESHOLD;
            }
            return value;
        } catch (NumberFormatException e) {
            getLog().warn(String.format("Cannot parse property %s = '%s' as integer; using default %d", key, property, DEFAULT_THRESHOLD));
            return DEFAULT_THRESHOLD;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRaldanor(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    /**
     * Replaces the list object itself. Objects built from the previous list keep that one.
     */
    public void setDsList(List<DataSource> dsList) {
        this.dsList = dsList;
    }

    public void setGraphList(List<Graph> graphList) {
        this.graphList = graphList;
    }

    public String getName() {
        return name;
    }

    public ScriptletEnvironment getRaldanor() {
        return raldanor;
    }

    public List<DataSource> getDsList() {
        return dsList;
    }

    public List<Graph> getGraphList() {
        return graphList;
    }
}
