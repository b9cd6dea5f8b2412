/*
 * Converts a time-to-live text such as "1d2h30m" into milliseconds. getTime returns the literals
 * "0", "-1" and "forever" directly, removes one leading minus sign, and passes the rest to parse.
 * parse calls find once per unit letter to build a map from letter to digit text. get then turns
 * each entry into milliseconds, and getTime adds the four values and negates the total if the sign
 * was present.
 */
package com.raldanor.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to convert {time to Live} specification expressed as
 * <code>[0-9]+[dhms]</code> parts to ms.
 *
 */
public final class TTL
{
    private static final String DAY = "d";

    private static final String HOUR = "h";

    private static final String MINUTE = "m";

    private static final String SECOND = "s";

    /** One second in milliseconds. */
    private static final long ONE_SECOND = 1000;

    /** One minute in milliseconds. */
    private static final long ONE_MINUTE = ONE_SECOND * 60;

    /** One hour in milliseconds. */
    private static final long ONE_HOUR = ONE_MINUTE * 60;

    /** One day in milliseconds. */
    private static final long ONE_DAY = ONE_HOUR * 24;

    /** Unlimited value {@link Long#MAX_VALUE} */
    public static final long FOREVER_TIME_TO_LIVE = Long.MAX_VALUE;

    /**
     * getTime maps this exact text to FOREVER_TIME_TO_LIVE.
     */
    public static final String FOREVER_TIME_TO_LIVE_STRING = "forever";

    /** Constructor. */
    private TTL()
    {
    }

    /**
     * Compute the time expressed in milliseconds from the string passed in
     * argument.
     *
     * @param timeToDecode The string to decode.
     * @return The time expressed in milliseconds.
     */
    public static long getTime(final String timeToDecode)
    {
        // Stays 0 when Utils.isVoid rejects the input, so that input decodes to 0 ms.
        long time = 0L;

        if (!Utils.isVoid(timeToDecode))
        {
            // Exact matches skip parsing. Without the "-1" case, "-1" would become "1", which has
            // no unit letter, and decode to 0.
            if (timeToDecode.equals("0"))
            {
                return 0L;
            }
            else if (timeToDecode.equals("-1"))
            {
                return -1L;
            }
            else if (timeToDecode.equals(FOREVER_TIME_TO_LIVE_STRING))
            {
                return FOREVER_TIME_TO_LIVE;
            }
            else
            {
                boolean negative = false;
                String toDecode;
                if (timeToDecode.startsWith("-"))
                {
                    toDecode = timeToDecode.substring(1);
                    negative = true;
                }
                else
                {
                    toDecode = timeToDecode;
                }

                // For example, "1h30m" gives hour "1" and minute "30", which is 3,600,000 +
                // 1,800,000 = 5,400,000 ms.
                final Map<String, String> map = parse(toDecode);

                time += get(map.get(DAY), ONE_DAY);
                time += get(map.get(HOUR), ONE_HOUR);
                time += get(map.get(MINUTE), ONE_MINUTE);
                time += get(map.get(SECOND), ONE_SECOND);

                if (negative)
                {
                    time *= -1;
                }
            }
        }

        return time;
    }


    private static Map<String, String> parse(final String ttl)
    {
        final Map<String, String> map = new HashMap<>(7);
        map.put(DAY, find(ttl, DAY));
        map.put(HOUR, find(ttl, HOUR));
        map.put(MINUTE, find(ttl, MINUTE));
        map.put(SECOND, find(ttl, SECOND));

        return map;
    }

    private static String find(final String ttl, final String type)
    {
        // Only the first occurrence of the letter counts. Digits are collected backwards from just
        // before it and stop at the first non-digit, so in "2d5h" the letter "h" yields "5". A
        // letter with no digits before it yields "".
        final int ind = ttl.indexOf(type);
        if (ind != -1)
        {
            final String tmp = ttl.substring(0, ind);
            final StringBuilder sb = new StringBuilder();
            for (int i = tmp.length() - 1; i >= 0; i--)
            {
                final char c = tmp.charAt(i);
                if (Character.isDigit(c))
                {
                    sb.insert(0, c);
                }
                else
                {
                    break;
                }
            }

            return sb.toString();
        }

        return "";
    }

    private static long get(final String ttl, final long multiplier)
    {
        if (!Utils.isVoid(ttl))
        {
            try
            {
                // A digit run too large for a long throws NumberFormatException, and that unit
                // then adds 0.
                return Long.parseLong(ttl) * multiplier;
            }
            catch (final NumberFormatException e)
            {
                // not a number, counts as zero
            }
        }

        return 0L;
    }
}
