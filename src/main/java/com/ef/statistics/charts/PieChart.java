/*
 * A chart of type "donut" that adds nothing to the base element, so only the shared attributes and
 * the value children are written.
 */
package com.ef.statistics.charts;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

/**
 * A donut chart: each series is a slice of the whole.
 */
public class PieChart extends AbstractChart {

    public PieChart(String name, String[] values, String[] labels, String[] colors, ScriptletEnvironment raldanor) {
        super(name, values, labels, colors, raldanor);
    }

    @Override
    protected String getType() {
        return "donut";
    }
}
