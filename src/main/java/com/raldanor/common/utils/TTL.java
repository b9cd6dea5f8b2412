package com.raldanor.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Parse utility for TTL String representation
 *
 */
public final class TTL {

    private static final String DAY = "d";
    private static final String HOUR = "h";
    private static final String MINUTE = "m";
    private static final String SECOND = "s";
    private static final long ONE_SECOND = 1000;
    private static final long ONE_MINUTE = ONE_SECOND * 60;
    private static final long ONE_HOUR = ONE_MINUTE * 60;
    private static final long ONE_DAY = ONE_HOUR * 24;


    /** The value, in milliseconds, corresponding to "forever".  */
    public static final long FOREVER_TIME_TO_LIVE = Long.MAX_VALUE;
    /** The String representation for the "forever" TTL.  */
    public static final String FOREVER_TIME_TO_LIVE_STRING = "forever";


    private TTL() {
    }

    /**
     * From a string, return a time in milliseconds See {@link #parse(String) }
     *
     * @param timeToDecode the string to decode
     * @return time in millis
     */
    public static long getTime(String timeToDecode) {
        // Blank input yields 0. "0", "-1" and "forever" are matched exactly; anything else is
        // summed per unit. For example, "1d2h" gives 86,400,000 + 7,200,000 = 93,600,000 ms.
        long time = 0;
        if (!Utils.isVoid(timeToDecode)) {
            if (timeToDecode.equals("0")) {
                return 0;
            }
            if (timeToDecode.equals("-1")) {
                return -1;
            }
            if (timeToDecode.equals(FOREVER_TIME_TO_LIVE_STRING)) {
                return FOREVER_TIME_TO_LIVE;
            }
            boolean negative = false;
            String toDecode;
            // A leading minus negates the whole sum, so "-30m" gives -1,800,000 ms.
            if (timeToDecode.startsWith("-")) {
                toDecode = timeToDecode.substring(1);
                negative = true;
            } else {
                toDecode = timeToDecode;
            }

            Map<String, String> map = parse(toDecode);
            time += get(map.get(DAY), ONE_DAY);
            time += get(map.get(HOUR), ONE_HOUR);
            time += get(map.get(MINUTE), ONE_MINUTE);
            time += get(map.get(SECOND), ONE_SECOND);
            if (negative) {
                time *= -1;
            }
        }
        return time;
    }

    /**
     * Parse a ttl string using a time suffix. Valid time suffixes are:
     * <ul>
     *   <li><b>d</b> day
     *   <li><b>h</b> hour
     *   <li><b>m</b> minute
     *   <li><b>s</b> second
     * </ul>
     * You can mix all in a single string, order does not matter.
     * Examples: 5d2h3m has the same result of 5d3m2h<br/>
     * Negative ttl is not supported here
     * @param ttl String representation of a ttl
     * @return map of string
     */
    private static Map<String, String> parse(String ttl) {
        Map<String, String> map = new HashMap<>(7);
        map.put(DAY, find(ttl, DAY));
        map.put(HOUR, find(ttl, HOUR));
        map.put(MINUTE, find(ttl, MINUTE));
        map.put(SECOND, find(ttl, SECOND));
        return map;
    }

    /**
     * Find a value for a specific type, without regular expressions.
     * @param ttl string
     * @param type one of d h m s
     * @return string with the digits found
     */
    private static String find(String ttl, String type) {
        // Uses the first occurrence of the suffix and takes only the digits right before it. For
        // "5d2h3m" and "h", this yields "2". It returns an empty string if the suffix is absent or
        // has no digit before it.
        int ind = ttl.indexOf(type);
        if (ind != -1) {
            String tmp = ttl.substring(0, ind);
            StringBuilder sb = new StringBuilder();
            for (int i = tmp.length() - 1; i >= 0 ; i--) {
                char c = tmp.charAt(i);
                if (!Character.isDigit(c)) {
                    return sb.toString();
                }
                sb.insert(0, c);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Find a value in millis
     * @param ttl to multiply by multiplier
     * @param multiplier multiplier
     * @return the multiplied value, 0 if not parsable
     */
    private static long get(String ttl, long multiplier) {
        if (!Utils.isVoid(ttl)) {
            try {
                // Digits too long for a long fail parsing and count as 0.
                return Long.parseLong(ttl) * multiplier;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
