package com.raldanor.xslt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class providing string mapping and unit conversions to stylesheet
 * transformations.
 */
public final class GridFilterLibrary {

    private static final Map<String, String> MONTHS_TO_NUMBERS;

    private static final Map<String, Long> UNITS_TO_NUMBERS;

    private static final Set<String> UNITS;

    static {
        MONTHS_TO_NUMBERS = newMonthsToNumbers();
        UNITS_TO_NUMBERS = newUnitsToNumbers();
        // Must list exactly the keys of UNITS_TO_NUMBERS, because convertUnitToBytes checks it
        // before calling unitAsLong, which fails on unknown keys.
        UNITS = new HashSet<>(Arrays.asList("k", "m", "g", "t"));
    }

    private GridFilterLibrary() {
    }

    /**
     * Returns a map that associates month abbreviations (jan ... dec) with
     * numbers (01 ... 12)
     * 
     * @return the map
     */
    private static Map<String, String> newMonthsToNumbers() {
        Map<String, String> map = new HashMap<>();
        map.put("jan", "01");
        map.put("feb", "02");
        map.put("mar", "03");
        map.put("apr", "04");
        map.put("may", "05");
        map.put("jun", "06");
        map.put("jul", "07");
        map.put("aug", "08");
        map.put("sep", "09");
        map.put("oct", "10");
        map.put("nov", "11");
        map.put("dec", "12");
        return map;
    }

    /**
     * Returns a map that associates unit abbreviations (k, m, g, t) with their
     * numeric value (1000, 10^6, 10^9, 10^12)
     * 
     * @return the map
     */
    private static Map<String, Long> newUnitsToNumbers() {
        Map<String, Long> map = new HashMap<>();
        map.put("k", 1000L);
        map.put("m", 1000000L);
        map.put("g", 1000000000L);
        map.put("t", 1000000000000L);
        return map;
    }

    /**
     * Returns the month number for a 3-letters case-insensitive
     * abbreviation(Jan, feb, ...). The returned value is always two digits.
     * 
     * @param month
     *            the month
     * @return the month's number, as string
     */
    public static String monthAsNumber(String month) {
        // A null month throws NullPointerException; an unknown abbreviation returns null.
        return MONTHS_TO_NUMBERS.get(month.toLowerCase());
    }

    /**
     * Returns the long value associated with the given unit. For instance, "K"
     * is associated to 1000.
     * <p>
     * This implementation consider "k" short for "K" (multiple of 1000), "M" for
     * 10^6, 'G' for 10^9 and 'T' for 10^12. Any other unit will throw a
     * NullPointerException
     * 
     * @param unit
     * @return the associated number, never null
     * @throws NullPointerException
     *             if the given unit is not considered
     */
    private static long unitAsLong(String unit) {
        // Unboxing the null returned for an unknown unit throws NullPointerException.
        return UNITS_TO_NUMBERS.get(unit.toLowerCase());
    }

    /**
     * Same as unitAsLong but returns the associated number as string, or null
     * if the unit is not recognised (instead of throwing NullPointerException).
     * 
     * @see #unitAsLong(String)
     * @param unit
     * @return the associated number, or null if the unit is not know
     */
    public static String unitAsNumber(String unit) {
        Long value = UNITS_TO_NUMBERS.get(unit.toLowerCase());
        if (value == null) {
            return null;
        } else {
            return value.toString();
        }
    }

    /**
     * Multiplies the given unit (k, m, g or t) against the given value, or does
     * nothing (returns the input string as it is) if the last character (i.e.
     * the unit) is not a "k", "m", "g" or "t" (case-insensitive).
     * 
     * @param unit
     * @return the multiplied value as string, or the untouched input unit
     *         string
     */
    public static String convertUnitToBytes(String unit) {
        // Null or blank input is returned unchanged.
        if ((unit == null) || unit.trim().isEmpty()) {
            return unit;
        }

        // Only the last character is read as the unit, case-insensitively. "10k " ends in a space,
        // so it is returned unchanged.
        String unitToLower = unit.substring(unit.length() - 1).toLowerCase();
        if (UNITS.contains(unitToLower)) {
            long multiplier = unitAsLong(unitToLower);
            // The text before the unit must parse as a double, otherwise NumberFormatException is
            // thrown.
            double value = Double.parseDouble(unit.substring(0, unit.length() - 1));

            // Decimal multipliers, not powers of 1024, rounded to the nearest long: "1.5K" gives
            // 1500, "2g" gives 2000000000, "0.0005k" gives 1.
            return String.valueOf(Math.round(multiplier * value));
        }

        // Input with no unit suffix, such as "512" or "10b", passes through as is.
        return unit;
    }
}
