/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils;

import com.google.gson.JsonParser;

public class JsonUtils {

	public static boolean isJson(String value) {
		if (StringUtils.isBlank(value)) {
			return false;
		}
		String trimmed = value.trim();
		if (!(trimmed.startsWith("{") || trimmed.startsWith("["))) {
			return false;
		}
		try {
			JsonParser.parseString(trimmed);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isList(String value) {
		return isJson(value) && value.trim().startsWith("[");
	}

	/**
	 * Returns the last JSON object or list that ends the text (a script may print log lines
	 * before it), or null when the text does not end with one.
	 */
	public static String extractJsonFromEndOfString(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		String trimmed = value.trim();
		char last = trimmed.charAt(trimmed.length() - 1);
		char open = last == ']' ? '[' : last == '}' ? '{' : 0;
		if (open == 0) {
			return null;
		}
		for (int start = trimmed.indexOf(open); start >= 0; start = trimmed.indexOf(open, start + 1)) {
			if (isJson(trimmed.substring(start))) {
				return trimmed.substring(start);
			}
		}
		return null;
	}
}
