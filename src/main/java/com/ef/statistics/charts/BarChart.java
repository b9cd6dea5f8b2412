/*
 * Extends the base chart with type "bar", a stacked or grouped layout and an optional size and
 * axis maximum, all added as attributes after the base element is built. Width and height are
 * fixed at construction, while max may be set later, as long as it is before toXmlElement.
 */
package com.ef.statistics.charts;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A bar chart whose series are stacked on one bar or grouped side by side, optionally with a fixed
 * size and maximum.
 */
public class BarChart extends AbstractChart {

    public enum BarsPosition {
        STACKED, GROUPED
    }

    private final BarsPosition barsPosition;
    private final Integer width;
    private final Integer height;
    private Integer max;

    public BarChart(String name, BarsPosition barsPosition, String[] values, String[] names, String[] colors,
                    ScriptletEnvironment raldanor) {
        // The short constructor leaves width and height null, so no size attributes are written.
        this(name, barsPosition, values, names, colors, raldanor, null, null);
    }

    public BarChart(String name, BarsPosition barsPosition, String[] values, String[] names, String[] colors,
                    ScriptletEnvironment raldanor, Integer width, Integer height) {
        super(name, values, names, colors, raldanor);
        this.barsPosition = barsPosition;
        this.width = width;
        this.height = height;
    }

    @Override
    protected String getType() {
        return "bar";
    }

    @Override
    public Element toXmlElement(Document document) {
        final Element chartElem = super.toXmlElement(document);
        // barsPosition must not be null here; it is written in lower case, e.g. STACKED becomes
        // "stacked".
        chartElem.setAttribute("bars-position", barsPosition.name().toLowerCase());
        // Only width is tested, so a width given without a height throws NullPointerException on
        // the height line; pass both or neither.
        if (width != null) {
            chartElem.setAttribute("width", width.toString());
            chartElem.setAttribute("height", height.toString());
        }
        if (max != null) {
            chartElem.setAttribute("max", max.toString());
        }
        return chartElem;
    }

    /**
     * @param max the top of the value axis, e.g. 100 for a percentage
     */
    public void setMax(Integer max) {
        this.max = max;
    }
}
