package com.raldanor.common.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for Date formatting.
 * 
 */
public final class DateFormatter {

	/**
	 * An RFC3339-like date format.
	 * <p>
	 * Dates are formatted without milliseconds and with a colon in the time
	 * zone offset (e.g. +01:00). Parsing also accepts a trailing 'Z' and
	 * fractional seconds.
	 * 
	 */
	private static class RFC3339DateFormat extends DateFormat {

		private static final String RFC3339_LIKE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";

		/**
		 * One shared SimpleDateFormat, which is not thread-safe; hence format and parse are
		 * synchronized.
		 */
		private static final SimpleDateFormat sdf = new SimpleDateFormat(RFC3339_LIKE_FORMAT_STRING);

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {

			// The Z pattern yields an offset like +0100; inserting before the last two characters
			// gives +01:00.
			StringBuffer result = sdf.format(date, toAppendTo, fieldPosition);
			// convert the time zone offset from +0100 to +01:00
			return result.insert(result.length() - 2, ':');
		}

		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			// convert from 2007-05-01T15:02:09Z to 2007-05-01T15:02:09+0000
			if (source.endsWith("Z")) {
				// A trailing Z becomes +0000 so the Z pattern accepts it.
				source = source.substring(0, source.length() - 1) + "+0000";
			} else {
				// convert from 2007-05-01T15:02:09-07:00 to
				// 2007-05-01T15:02:09-0700
				source = source.substring(0, source.length() - 3) + source.substring(source.length() - 2);
			}

			// The else branch above drops the third-last character, so input must end with a colon
			// offset like -07:00.
			Date d = sdf.parse(source, pos);

			// support pattern '2010-05-04T16:37:37.970Z'
			if (d == null) {
				// Fallback for input with fractional seconds, e.g. 15:43:26.3452-0700.
				int dot = source.indexOf('.');
				if (dot >= 0) {
					int end = dot + 1;
					while (end < source.length() && Character.isDigit(source.charAt(end))) {
						end++;
					}
					if (end > dot + 1) {
						// bring the fraction to exactly three digits (milliseconds)
						String frac = (source.substring(dot + 1, end) + "000").substring(0, 3);
						source = source.substring(0, dot + 1) + frac + source.substring(end);
					}
				}
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				s.setLenient(true);
				d = s.parse(source, pos);
			}

			return d;
		}
	}

	/**
	 * Returned whenever building an RFC 822 string fails.
	 */
	static final String DEFAULT_DATE = "Sat, 01 Jan 2005 00:00:00 +0000";

	// index 0 is unused so that month numbers map directly
	private static final String[] months = { null, "Jan", "Feb", "Mar", "Apr", "May", "Jun",
			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	private static final RFC3339DateFormat RFC3339_LIKE_DATE_FORMAT = new RFC3339DateFormat();

	static String formatAsRFC822(final Date date) {
		// Locale.US keeps day and month names English whatever the default locale; a new instance
		// per call shares no state.
		return new SimpleDateFormat(RFC822DATEFORMAT_STRING, Locale.US).format(date);
	}

	private static String formatRFC822TimeZone(final Date d) {

		if (d == null) {
			return "+0000";
		}
		final Calendar cal = new GregorianCalendar();
		cal.setTime(d);

		// Offset in ms including DST. E.g. -5:30 is -19800000: tzh = 5, tzm = 330 % 60 = 30,
		// giving -0530.
		final int tz = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		final int tzh = Math.abs(tz) / (3600 * 1000);
		final int tzm = Math.abs(tz / 60000) % 60;

		String tzhStr = tzh >= 10 ? new StringBuilder().append(tzh).toString() : "0"
				+ new StringBuilder().append(tzh).toString();
		final String tzmStr = tzm >= 10 ? new StringBuilder().append(tzm).toString() : "0"
				+ new StringBuilder().append(tzm).toString();

		return tz < 0 ? "-" + tzhStr + tzmStr : "+" + tzhStr + tzmStr;
	}

	public static String formatAsRFC822String(final String year, String month, String day,
			String hour, String minute) {
		try {
			// Concatenates year, month name and two-digit day, hour and minute; e.g. month 3
			// becomes Mar and day 5 becomes 05.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMMddHHmm", Locale.US);
			sdf.setTimeZone(TimeZone.getDefault());

			month = convert(month);
			day = day.length() == 1 ? "0" + day : day;
			hour = hour.length() == 1 ? "0" + hour : hour;
			minute = minute.length() == 1 ? "0" + minute : minute;

			final String str = year + month + day + hour + minute;
			final Date d = sdf.parse(str);

			// The RFC 822 pattern has no zone, so the offset is appended separately.
			return formatAsRFC822(d) + " " + formatRFC822TimeZone(d);
		} catch (final Exception e) {
			e.printStackTrace();
			return DEFAULT_DATE;
		}
	}

	private static String convert(final String month) {
		int number = -1;
		try {
			number = Integer.parseInt(month);
		} catch (final Exception e) {
			return month;
		}

		// 13 entries, so 1 to 12 map to names; 0 or above 12 gives null, and the parse then fails
		// into DEFAULT_DATE.
		if (number < months.length) {
			return months[number];
		} else {
			return null;
		}
	}

	public static String currentDateTimeAsRFC822String() {
		try {
			final Date d = new Date();
			return formatAsRFC822(d) + " " + formatRFC822TimeZone(d);
		} catch (final Exception e) {
			return DEFAULT_DATE;
		}
	}

	private static final String RFC822DATEFORMAT_STRING = "EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss";

	/**
	 * Formats a date in an RFC 3339-like format.
	 * 
	 * @param dateLong
	 *          - time in milliseconds since the epoch.
	 * @return the formatted date
	 */
	public static String formatDateAsRFC3339(final long dateLong) {
		return formatDateAsRFC3339(new Date(dateLong));
	}

	/**
	 * Formats a date in an RFC 3339-like format. Synchronized because the
	 * underlying SimpleDateFormat is not thread-safe.
	 * 
	 * @param date
	 *          - date to format.
	 * @return the formatted date
	 */
	public static synchronized String formatDateAsRFC3339(final Date date) {
		return RFC3339_LIKE_DATE_FORMAT.format(date);
	}

	/**
	 * Parses a date represented as RFC 3339 format.
	 * 
	 * @param string
	 *          - string representation of date.
	 * @return the parsed date
	 * @throws ParseException
	 */
	public static synchronized Date parseDateAsRFC3339(final String string) throws ParseException {
		return RFC3339_LIKE_DATE_FORMAT.parse(string);
	}

	/** Private no-arg constructor for a utility class. */
	private DateFormatter() {
	}

	public static void main(final String[] args) throws ParseException {
		System.out.println(DateFormatter.currentDateTimeAsRFC822String());
		System.out.println(DateFormatter.parseDateAsRFC3339("2007-05-01T15:43:26-07:00"));
		System.out.println(DateFormatter.parseDateAsRFC3339("2007-05-01T15:43:26.3-07:00"));
		System.out.println(DateFormatter.parseDateAsRFC3339("2007-05-01T15:43:26.3452-07:00"));
		System.out.println(DateFormatter.parseDateAsRFC3339("2007-05-01T15:43:26.3452Z"));
		System.out.println(DateFormatter.parseDateAsRFC3339("2007-05-01T15:43:26.3Z"));
		System.out.println(DateFormatter.parseDateAsRFC3339("2007-05-01T15:43:26Z"));
	}
}
