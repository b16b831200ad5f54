/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

	public static String getFirstNotEmpty(String... values) {
		if (values != null) {
			for (String value : values) {
				if (isNotEmpty(value)) {
					return value;
				}
			}
		}
		return null;
	}

	/** Re-reads text that a Windows console wrote in its default code page as UTF-8 text. */
	public static String encode(String value) {
		if (value == null) {
			return null;
		}
		return new String(value.getBytes(Charset.defaultCharset()), StandardCharsets.UTF_8);
	}

	/** The text after the first separator, trimmed; null when the separator is missing. */
	public static String substringAfterTrim(String value, String separator) {
		return value == null || !value.contains(separator) ? null : trim(substringAfter(value, separator));
	}

	/** Appends the value, after the separator when the builder is not empty. */
	public static void addToSB(StringBuilder sb, String value, String separator) {
		if (sb.length() > 0) {
			sb.append(separator);
		}
		sb.append(value);
	}

	public static String returnEncodedUrl(String value) {
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static boolean isInteger(String value) {
		return isNotBlank(value) && value.trim().matches("[+-]?\\d+");
	}

	/** Letters with diacritics as their base letters (ä as ae, ß as ss). */
	public static String removeInvalidChars(String value) {
		if (value == null) {
			return null;
		}
		String replaced = value.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")
				.replace("ß", "ss");
		return stripAccents(replaced);
	}

	/** Only letters, digits, "." and "-" are kept. */
	public static String removeSpecialCharacters(String value) {
		return value == null ? null : value.replaceAll("[^A-Za-z0-9.\\-]", "");
	}

	/** true for "true", "yes", "1" or "x" (any case), else false; null for null. */
	public static Boolean getBooleanFrom(String value) {
		if (value == null) {
			return null;
		}
		return equalsAnyIgnoreCase(value.trim(), "true", "yes", "1", "x");
	}

	public static String shortenString(String value, int maxLength) {
		return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
	}
}
