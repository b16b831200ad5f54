/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils;

import java.lang.reflect.Method;

public class ClassUtils {

	/**
	 * Calls the one-argument setter of the property with the value converted to its type; a
	 * property without a setter, or a value that does not convert, is passed over.
	 */
	public static boolean invokeSetterMethod(Object target, String property, String value) {
		if (target == null || StringUtils.isBlank(property)) {
			return false;
		}
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterCount() == 1) {
				try {
					method.invoke(target, convert(value, method.getParameterTypes()[0]));
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}

	/** The text as a value of the type (String, Integer, Long, Double, Boolean). */
	public static Object castValue(Class<?> type, String value) {
		return convert(value, type);
	}

	private static Object convert(String value, Class<?> type) {
		if (value == null || type == String.class || type == Object.class) {
			return value;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value.trim());
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(value.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value.trim());
		}
		throw new IllegalArgumentException("No conversion to " + type);
	}
}
