/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static Date now() {
		return new Date();
	}

	public static String getDateFormatted(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String getFormattedDate(Date date, String pattern) {
		return getDateFormatted(date, pattern);
	}

	public static String getDateTimeFormatted(Date date) {
		return getDateFormatted(date, "yyyy-MM-dd HH:mm:ss");
	}
}
