/*
 * Keeps one SpoolerData per distinct entry, as judged by its equals and hashCode. Adding an entry
 * equal to one already held adds its item count to the stored instance instead of storing it
 * again.
 */
package com.raldanor.server.processor.commands.listspoolers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SpoolerDataSet implements Iterable<SpoolerData> {

    private final transient Map<SpoolerData, SpoolerData> map = new HashMap<SpoolerData, SpoolerData>();

    public Iterator<SpoolerData> iterator() {
        return map.keySet().iterator();
    }

    public boolean add(final SpoolerData sd) {
        if (sd == null) {
            throw new NullPointerException();
        }
        // The map holds each entry as both key and value, so the stored instance can be fetched
        // and updated. For example, adding equal entries with 3 and then 2 items leaves one entry
        // with 5 items, and the second add returns false.
        final SpoolerData sd2 = map.get(sd);
        if (sd2 == null) {
            map.put(sd, sd);
            return true;
        }
        assert (sd2.equals(sd));

        sd2.incrementItems(sd.getItems());
        return false;
    }

    public int size() {
        return map.size();
    }

    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (final SpoolerData sd : map.keySet()) {
            builder.append(sd.toString());
            builder.append('\n');
        }
        return builder.toString();
    }
}
