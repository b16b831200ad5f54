/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.gson;

import io.promind.utils.JsonUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonCockpit {

	public static Gson createDefault() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
	}

	public static Gson createDefaultPrettyPrint() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").setPrettyPrinting().create();
	}

	public static boolean isJson(Object value) {
		return value != null && JsonUtils.isJson(value.toString());
	}
}
