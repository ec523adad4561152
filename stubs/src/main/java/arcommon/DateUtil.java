package arcommon;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/** Stand-in for the maker's private library class, written from this project's callers: shared date formats and date helpers. */
public class DateUtil {

	/** Date and time, e.g. 2024-05-17 13:45:00 (19 characters). */
	public static final SimpleDateFormat DATE_AND_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** The full date, e.g. 1905-01-01. */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/** Matches a whole DATE_FORMAT text; month and day may also be typed with one digit. */
	public static final Pattern DATE_FORMAT_PATTERN = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}");

	/** The year only. */
	public static final SimpleDateFormat DATE_FORMAT_YEAR_ONLY = new SimpleDateFormat("yyyy");

	/** Formats the date. SimpleDateFormat is not thread-safe, so every use locks the format. */
	public static String dateToString(SimpleDateFormat format, Date date) {
		synchronized (format) {
			return format.format(date);
		}
	}

	/** Parses the text; failures are thrown unchecked. */
	public static Date stringToDate(SimpleDateFormat format, String text) {
		try {
			return stringToDate(format, text, false);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date \"" + text + "\": " + e.getMessage(), e);
		}
	}

	/** Parses the text. With strict true, invalid dates (e.g. 1905-02-30) and trailing text are rejected. */
	public static Date stringToDate(SimpleDateFormat format, String text, boolean strict) throws ParseException {
		synchronized (format) {
			boolean lenient = format.isLenient();
			format.setLenient(!strict && lenient);
			try {
				ParsePosition position = new ParsePosition(0);
				Date date = format.parse(text, position);
				if (date == null || (strict && position.getIndex() != text.length())) {
					throw new ParseException("Unparseable date: \"" + text + "\"", Math.max(position.getErrorIndex(), position.getIndex()));
				}
				return date;
			} finally {
				format.setLenient(lenient);
			}
		}
	}

	/** The year of the date. */
	public static int calculateYear(Date date) {
		return toCalendar(date).get(Calendar.YEAR);
	}

	/** The weekday in Calendar.DAY_OF_WEEK numbering (1 = Sunday ... 7 = Saturday). */
	public static int calculateWeekday(Date date) {
		return toCalendar(date).get(Calendar.DAY_OF_WEEK);
	}

	/** The English weekday name, e.g. "Sunday" (the messages it is used in are English). */
	public static String dateToWeekdayString(Date date) {
		return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(date);
	}

	/** The same day at 00:00:00.000. */
	public static Date clearTime(Date date) {
		Calendar calendar = toCalendar(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * A readable duration like "2d 3h 4m 5s", starting at the largest non-zero unit.
	 * Milliseconds are added unless skipMilliseconds is true.
	 */
	public static String nanoTimeDiffToString(long nanos, boolean skipMilliseconds) {
		long millis = nanos / 1000000;
		long[] values = {millis / 86400000, millis / 3600000 % 24, millis / 60000 % 60, millis / 1000 % 60, millis % 1000};
		String[] units = {"d", "h", "m", "s", "ms"};
		int last = skipMilliseconds ? 3 : 4;
		StringBuilder result = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			if (result.length() > 0 || values[i] != 0 || i == last) {
				result.append(result.length() > 0 ? " " : "").append(values[i]).append(units[i]);
			}
		}
		return result.toString();
	}

	private static Calendar toCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}
