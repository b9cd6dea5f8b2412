/*
 * Converts a duration string such as "1d2h30m" into milliseconds. getTime strips an optional
 * leading minus, parse has find pull the digits before each d, h, m and s marker, and get scales
 * each run by its unit length before getTime sums and re-signs the total. Null or blank input
 * yields null, and "forever" maps to Long.MAX_VALUE.
 */
package com.raldanor.util

object TTL {
    private const val DAY = "d"
    private const val HOUR: String = "h"
    private const val MINUTE: String = "m"
    private const val SECOND: String = "s"

    private const val ONE_SECOND = 1000L
    private const val ONE_MINUTE = 60 * ONE_SECOND
    private const val ONE_HOUR = 60 * ONE_MINUTE
    private const val ONE_DAY = 24 * ONE_HOUR

    private const val FOREVER_TIME_TO_LIVE: Long = Long.MAX_VALUE
    private const val FOREVER_TIME_TO_LIVE_STRING = "forever"

    /**
     *
     * @param timeToDecode The TTL to decode
     * @return The TTL spanning in milliseconds.
     */
    fun getTime(timeToDecode: String?): Long? {
        var toDecode = timeToDecode
        if (toDecode.isNullOrBlank()) {
            return null
        } else {
            when (toDecode) {
                FOREVER_TIME_TO_LIVE_STRING -> return FOREVER_TIME_TO_LIVE
                "0" -> return 0L
                "-1" -> return -1L
            }
            val negative = toDecode.startsWith("-")
            if (negative) {
                toDecode = toDecode.substring(1)
            }
            // Units absent from the string give empty runs and add nothing; "1d2h" sums
            // 1*86,400,000 + 2*3,600,000 = 93,600,000 ms.
            val parse = parse(toDecode)
            var time = 0L
            time += get(parse[DAY], ONE_DAY)
            time += get(parse[HOUR], ONE_HOUR)
            time += get(parse[MINUTE], ONE_MINUTE)
            time += get(parse[SECOND], ONE_SECOND)
            if (negative) {
                time *= -1
            }
            return time
        }
    }

    private fun parse(ttl: String?): Map<String, String> {
        val map = HashMap<String, String>(7)
        map[DAY] = find(ttl, DAY)
        map[HOUR] = find(ttl, HOUR)
        map[MINUTE] = find(ttl, MINUTE)
        map[SECOND] = find(ttl, SECOND)
        return map
    }

    // Returns the run of digits immediately preceding the given unit marker.
    private fun find(ttl: String?, type: String): String {
        // Only the first occurrence of each marker letter is searched, so a repeated unit counts
        // once.
        val ind = ttl!!.indexOf(type)
        if (ind != -1) {
            val substring = ttl.substring(0, ind)
            val stringBuilder = StringBuilder()
            // Walking backwards collects digits until the first non-digit, so in "1d2h" the hour
            // run is "2", not "1d2".
            for (i in substring.length - 1 downTo 0) {
                val c = substring.get(i)
                if (Character.isDigit(c)) {
                    stringBuilder.insert(0, c)
                } else {
                    return stringBuilder.toString()
                }
            }
            // Reached when the digits run to the start of the string, as with "5s".
            return stringBuilder.toString()
        } else {
            return ""
        }
    }

    private fun get(ttl: String?, multiplier: Long): Long {
        var time: Long = 0
        if (!ttl.isNullOrBlank()) {
            try {
                // A run too long for a Long throws NumberFormatException and counts as zero.
                time = ttl.toLong() * multiplier
            } catch (e: NumberFormatException) {
            }
        }
        return time
    }
}
