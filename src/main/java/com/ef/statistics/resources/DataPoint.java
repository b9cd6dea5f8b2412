/*
 * Pairs a sample time in epoch seconds with the resource values taken at that time; the list is
 * kept as given, not copied, and neither field changes after construction.
 */
package com.ef.statistics.resources;

import java.util.List;

/**
 * The values of a server's resources at one time, as the server-load JSON gives them:
 * {@code {"timestamp": 1700000000, "values": [...]}}.
 */
public class DataPoint {

    private final long timestamp;
    private final List<ResourceValue> values;

    /**
     * @param timestamp seconds since the epoch, as the RRD keeps them
     */
    public DataPoint(long timestamp, List<ResourceValue> values) {
        this.timestamp = timestamp;
        this.values = values;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<ResourceValue> getValues() {
        return values;
    }
}
