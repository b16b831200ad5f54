/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils;

import java.util.Map;

public class ParamUtils {

	public static Object getParam(Map<String, ?> params, String key, Object defaultValue) {
		if (params == null || !params.containsKey(key) || params.get(key) == null) {
			return defaultValue;
		}
		return params.get(key);
	}
}
