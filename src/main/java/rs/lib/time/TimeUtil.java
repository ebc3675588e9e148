package rs.lib.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as the weather gives them: days "yyyy-MM-dd", times "yyyy-MM-dd'T'HH:mm", in UTC.
 */
public class TimeUtil {
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static SimpleDateFormat format(String pattern) {
		// A new format on each call, since a SimpleDateFormat cannot be shared between threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(UTC);
		return format;
	}

	/**
	 * Null for null or unreadable text.
	 */
	public static Date parseDate(String text) {
		return parse("yyyy-MM-dd", text);
	}

	public static Date parseTime(String text) {
		return parse("yyyy-MM-dd'T'HH:mm", text);
	}

	private static Date parse(String pattern, String text) {
		if (text == null) return null;
		try {
			// Lenient by default: an out-of-range month or day rolls over instead of failing. Text
			// after the pattern is ignored.
			return format(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDate(Date date) {
		return format("yyyy-MM-dd").format(date);
	}

	/**
	 * Negative, zero or positive as a's day is before, the same as or after b's.
	 */
	public static int compareDays(Date a, Date b) {
		// Compares the UTC day text. The yyyy-MM-dd form sorts in day order for four-digit years.
		return formatDate(a).compareTo(formatDate(b));
	}

	static Calendar calendar(long ms, TimeZone zone) {
		// Gives fields such as hour of day in the given zone; Moment reads them.
		Calendar calendar = Calendar.getInstance(zone);
		calendar.setTimeInMillis(ms);
		return calendar;
	}
}
