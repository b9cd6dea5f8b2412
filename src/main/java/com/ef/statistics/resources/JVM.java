/*
 * Reports one server's JVM details from its ServerInfo: updateData copies the name, vendor,
 * version, uptime and heap maximum while the server status is OK, and toElem writes them as data
 * items of a view element. Fetched RRD data plays no part. If the server is not OK when toElem
 * runs, or updateData never stored a name, the view holds only a "Server Unavailable" warning.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.util.concurrent.TimeUnit;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Java virtual machine of one server: its name, version, uptime and maximum heap. It has no
 * data source, so it is shown only in the current load.
 */
public class JVM extends AbstractResource {

    private final ServerInfo serverInfo;
    private String vm;
    private String version;
    private Long uptime;
    private Long heapMax;

    public JVM(ScriptletEnvironment raldanor, ServerInfo serverInfo) {
        super(raldanor, "jvm");
        this.serverInfo = serverInfo;
    }

    @Override
    public void updateData() {
        getLog().debug("Updating JVM data.");
        if (checkServerinfoStatus()) {
            // Name and vendor are joined into one display string, e.g. name "VM" and vendor "X"
            // give "VM (X)".
            vm = serverInfo.getVmName() + " (" + serverInfo.getVmVendor() + ")";
            version = serverInfo.getVmVersion();
            uptime = serverInfo.getUptime();
            heapMax = serverInfo.getHeapMax();
        } else {
            // Values stored by an earlier call are kept, but toElem checks the status again and
            // shows the warning instead of them.
            getLog().warn(String.format("Skipping check for unavailable server: %s", serverInfo.getHost()));
        }
    }

    /**
     * JVM values come only from ServerInfo in updateData(). Fetched data is ignored.
     */
    @Override
    public void updateData(FetchData fetchData) {
        // Do nothing
    }

    private boolean checkServerinfoStatus() {
        return ServerInfo.Status.OK == serverInfo.getStatus();
    }

    /**
     * The uptime is shown in whole hours, e.g. 90 minutes as "1 h".
     */
    public Node toElem(Document document) {
        final Element viewElem = XmlUtils.createViewElem(document, getName());
        // The status is checked again, and a null vm means updateData has never succeeded, so
        // uptime and heapMax may also still be null.
        if (checkServerinfoStatus() && vm != null) {
            viewElem.appendChild(XmlUtils.createDataItemElem(document, "vm", "name", vm));
            viewElem.appendChild(XmlUtils.createDataItemElem(document, "version", "version", version));
            viewElem.appendChild(XmlUtils.createDataItemElem(document, "uptime", "hours",
                    TimeUnit.MILLISECONDS.toHours(uptime) + " h"));
            viewElem.appendChild(XmlUtils.createDataItemElem(document, "heap-max", "bytes",
                    Utils.humanReadableByteCount(heapMax, true, true)));
        } else {
            viewElem.appendChild(XmlUtils.createWarningElem(document, "Server Unavailable"));
        }
        return viewElem;
    }
}
