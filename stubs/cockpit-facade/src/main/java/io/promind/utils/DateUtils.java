/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils;

import java.util.Date;

public class DateUtils {

	public static Date now() {
		return new Date();
	}
}
