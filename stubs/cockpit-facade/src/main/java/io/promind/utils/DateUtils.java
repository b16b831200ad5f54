/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static Date now() {
		return new Date();
	}

	public static String getDateFormatted(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** A date from a Date, milliseconds, or text (ISO date or date and time, or dd.MM.yyyy). */
	public static Date getDateFromObject(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value.toString().trim();
		for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy" }) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setLenient(false);
				return format.parse(text);
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}

	/** The date that many days later, as ISO date (yyyy-MM-dd). */
	public static String addDaysISO(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return getDateFormatted(calendar.getTime(), "yyyy-MM-dd");
	}

	public static String getNowFormattedISO() {
		return getDateFormatted(now(), "yyyy-MM-dd'T'HH:mm:ss");
	}

	public static String getFormattedDate(Date date, String pattern) {
		return getDateFormatted(date, pattern);
	}

	public static String getDateTimeFormatted(Date date) {
		return getDateFormatted(date, "yyyy-MM-dd HH:mm:ss");
	}
}
