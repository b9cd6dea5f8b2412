package com.ef.statistics;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builders of the elements of the statistics views: groups of views, each view holding data items,
 * charts, graphs, warnings and information messages.
 */
public final class XmlUtils {

    private XmlUtils() {
        //Doing nothing
    }

    /**
     * @return {@code <view name="name"/>}
     */
    public static Element createViewElem(Document document, String name) {
        final Element viewElem = document.createElement("view");
        viewElem.setAttribute("name", name);
        return viewElem;
    }

    /**
     * @return {@code <view name="name" id="id"/>}, the view of one item of a kind, e.g. the
     *         file-system view of a mount point
     */
    public static Element createViewElem(Document document, String name, String id) {
        final Element viewElem = createViewElem(document, name);
        viewElem.setAttribute("id", id);
        return viewElem;
    }

    /**
     * An empty type is left out: {@code <data_item name="folder">spoolers</data_item>}.
     */
    public static Element createDataItemElem(Document document, String name, String type, String value) {
        final Element itemElem = document.createElement("data_item");
        itemElem.setAttribute("name", name);
        if (!type.isEmpty()) {
            itemElem.setAttribute("type", type);
        }
        itemElem.setTextContent(value);
        return itemElem;
    }

    public static Element createWarningElem(Document document, String message) {
        final Element warningElem = document.createElement("warning");
        warningElem.setTextContent(message);
        return warningElem;
    }

    public static Element createInfoElem(Document document, String message) {
        final Element infoElem = document.createElement("info");
        infoElem.setTextContent(message);
        return infoElem;
    }

    /**
     * @return {@code <group type="load" id="efstatistics"/>}: the views of one RRD file
     */
    public static Element createGroupElem(Document document, String type, String id) {
        final Element groupElem = document.createElement("group");
        groupElem.setAttribute("type", type);
        groupElem.setAttribute("id", id);
        return groupElem;
    }

    /**
     * @return the group element of the RRD file of a server, with the server's host
     */
    public static Element createGroupElem(Document document, String type, String id, String host) {
        final Element groupElem = createGroupElem(document, type, id);
        groupElem.setAttribute("host", host);
        return groupElem;
    }

    /**
     * The configured graph intervals with their labels:
     * {@code <time-window-list><time-window interval="6">Last 6 Hours</time-window>...}.
     */
    public static Element createTimeWindowListElem(Document document, ScriptletEnvironment raldanor) {
        final List<Integer> intervals = Configuration.getGraphTimeIntervals(raldanor);
        final List<String> labels = Configuration.getGraphTimeIntervalLabels(raldanor);
        final Element listElem = document.createElement("time-window-list");
        for (int i = 0; i < intervals.size(); i++) {
            final Element windowElem = document.createElement("time-window");
            windowElem.setAttribute("interval", intervals.get(i).toString());
            // Intervals and labels fall back to their defaults separately, so the lists may differ
            // in length: an interval without a label gets its hours.
            windowElem.setTextContent(i < labels.size() ? labels.get(i) : intervals.get(i).toString());
            listElem.appendChild(windowElem);
        }
        return listElem;
    }

    /**
     * @return {@code <graph name="load" interval="6" vertical-label="Bytes" url="..."/>}: the
     *         image of a graph and where to download it
     */
    public static Element createGraphElem(Document document, String name, String interval, String verticalLabel,
                                          String url) {
        final Element graphElem = document.createElement("graph");
        graphElem.setAttribute("name", name);
        graphElem.setAttribute("interval", interval);
        graphElem.setAttribute("vertical-label", verticalLabel);
        graphElem.setAttribute("url", url);
        return graphElem;
    }
}
