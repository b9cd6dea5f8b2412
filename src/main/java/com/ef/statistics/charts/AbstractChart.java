/*
 * Holds a chart's name and parallel arrays of values, labels and colours, and writes them as an
 * ef:chart element in the EF namespace with one ef:value child per series. Subclasses choose the
 * type attribute through getType and may add their own attributes after calling the base
 * toXmlElement. The legend position and value-label interval become attributes only if they are
 * set before toXmlElement is called.
 */
package com.ef.statistics.charts;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A chart of a statistics view: one series per value, each with its label and colour, written as
 * an ef:chart element that the page draws.
 */
public abstract class AbstractChart {

    protected static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    public enum LegendPosition {
        TOP, BOTTOM, LEFT, RIGHT
    }

    private final String name;
    /**
     * Parallel to labels and colors: index i of each array describes one series; the arrays are
     * kept as passed, not copied.
     */
    private final String[] values;
    private final String[] labels;
    private final String[] colors;
    private final ScriptletEnvironment raldanor;
    private LegendPosition legendPosition;
    private String valLabelsInterval;

    /**
     * @param values the series values, in the order of the labels and colours
     * @param colors hex colours without '#', e.g. "48a2e0"
     */
    protected AbstractChart(String name, String[] values, String[] labels, String[] colors,
                            ScriptletEnvironment raldanor) {
        this.name = name;
        this.values = values;
        this.labels = labels;
        this.colors = colors;
        this.raldanor = raldanor;
    }

    /**
     * @return the chart type the page draws, e.g. "bar"
     */
    protected abstract String getType();

    /**
     * @return {@code <ef:chart type="donut" name="..."><ef:value label="Used: 2 kB"
     *         seriescolor="#48a2e0">2048</ef:value>...</ef:chart>}
     */
    public Element toXmlElement(Document document) {
        raldanor.getLog(getClass().getName()).debug(String.format("Creating %s chart %s with %d values", getType(),
                name, values.length));
        final Element chartElem = document.createElementNS(EF_NS, "ef:chart");
        chartElem.setAttribute("type", getType());
        chartElem.setAttribute("name", name);
        if (legendPosition != null) {
            // Written in lower case, e.g. BOTTOM becomes "bottom".
            chartElem.setAttribute("legend-position", legendPosition.name().toLowerCase());
        }
        if (valLabelsInterval != null) {
            chartElem.setAttribute("val-labels-interval", valLabelsInterval);
        }
        // Iterates over the values' length, so labels and colors need at least as many entries or
        // an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < values.length; i++) {
            final Element valueElem = document.createElementNS(EF_NS, "ef:value");
            valueElem.setAttribute("label", labels[i]);
            // The hash is added here, which is why colours are stored without it, e.g. "48a2e0" is
            // written as "#48a2e0".
            valueElem.setAttribute("seriescolor", "#" + colors[i]);
            valueElem.setTextContent(values[i]);
            chartElem.appendChild(valueElem);
        }
        return chartElem;
    }

    public void setLegendPosition(LegendPosition legendPosition) {
        this.legendPosition = legendPosition;
    }

    /**
     * @param valLabelsInterval the span of the value axis as shown, e.g. "2 G"
     */
    public void setValLabelsInterval(String valLabelsInterval) {
        this.valLabelsInterval = valLabelsInterval;
    }

    public void setValLabelsInterval(int valLabelsInterval) {
        // Stores the number as text, e.g. 5 becomes "5", so both overloads feed the same
        // attribute.
        setValLabelsInterval(String.valueOf(valLabelsInterval));
    }
}
