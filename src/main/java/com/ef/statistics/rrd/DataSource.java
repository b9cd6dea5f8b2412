/*
 * Holds one RRD gauge data source: its name, a hex chart colour, its current value and the RRD4J
 * definition built from them. Each source is defined as a GAUGE with a minimum of 0, no maximum
 * (NaN) and the given heartbeat. The value starts at 0.0 and is replaced through the setValue
 * overloads. createDsName builds names as a prefix of at most 17 characters, a dot and a suffix,
 * and the constructors then cut the whole name to 50 characters.
 */
package com.ef.statistics.rrd;

import java.awt.Color;

import org.rrd4j.DsType;
import org.rrd4j.core.DsDef;

public class DataSource
{
    private static final int PREFIX_MAX_LENGTH = 17;
    private static final int NAME_MAX_LENGTH = 50;
    private static final String NAME_SEPARATOR = ".";
    private String name;
    private int heartbeat;
    private String chartColor;
    private Double value;
    private DsDef definition;

    public DataSource(String dsName, String dsChartColor, int heartbeat)
    {
        this.name = checkDsName(dsName);
        this.heartbeat = heartbeat;
        this.chartColor = dsChartColor;
        // Uses the already truncated name, so the definition and getName agree at construction.
        this.definition =
                new DsDef(name, DsType.GAUGE, getHeartbeat(), 0, Double.NaN);
        this.value = 0.;
    }

    public DataSource(String dsName, int heartbeat)
    {
        this.name = checkDsName(dsName);
        // Without a colour argument, the chart colour is "48a2e0".
        this.chartColor = "48a2e0";
        this.definition =
                new DsDef(name, DsType.GAUGE, heartbeat, 0, Double.NaN);
        this.value = 0.;
    }

    private String checkDsName(String dsName)
    {
        String filteredDsName;
        // Example: a 17-character prefix, a dot and a 40-character suffix make 58 characters,
        // which are cut to the first 50.
        if (dsName.length() > NAME_MAX_LENGTH)
            filteredDsName = dsName.substring(0, NAME_MAX_LENGTH);
        else
            filteredDsName = dsName;
        return filteredDsName;
    }

    public static String createDsName(String resource, String datasource)
    {
        return getDsPrefix(resource) + NAME_SEPARATOR + datasource;
    }

    public static String getDsPrefix(String resource)
    {
        String prefix;
        // Example: a 20-character resource name keeps its first 17 characters.
        if (resource.length() > PREFIX_MAX_LENGTH)
            prefix = resource.substring(0, PREFIX_MAX_LENGTH);
        else
            prefix = resource;
        return prefix;
    }

    /*
     * Getter methods.
     */

    private int getHeartbeat()
    {
        return heartbeat;
    }

    public String getChartColorStr()
    {
        return chartColor;
    }

    public Color getChartColor()
    {
        // Expects hex digits without a leading "#"; Color.decode throws NumberFormatException on
        // anything else.
        return Color.decode("#" + chartColor);
    }

    public void setValue(Double dsValue)
    {
        this.value = dsValue;
    }

    public void setValue(Long dsValue)
    {
        // The Long is unboxed and widened to a Double.
        this.value = new Double(dsValue);
    }

    public void setValue(int dsValue)
    {
        this.value = ((double)dsValue);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setChartColor(String chartColor)
    {
        this.chartColor = chartColor;
    }


    public Double getValue()
    {
        return value;
    }

    public DsDef getDefinition()
    {
        return definition;
    }
}
