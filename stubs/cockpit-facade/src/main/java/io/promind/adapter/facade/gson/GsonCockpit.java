/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.gson;

import io.promind.utils.JsonUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class GsonCockpit {

	public static Gson createDefault() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
	}

	public static Gson createDefaultPrettyPrint() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").setPrettyPrinting().create();
	}

	/** Reads and writes dates as Windows JSON dates, "/Date(<ms>)/". */
	public static Gson createDefaultWithWindowsDateFormat() {
		return new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
			@Override
			public void write(JsonWriter out, Date value) throws IOException {
				out.value(value == null ? null : "/Date(" + value.getTime() + ")/");
			}

			@Override
			public Date read(JsonReader in) throws IOException {
				if (in.peek() == JsonToken.NULL) {
					in.nextNull();
					return null;
				}
				String text = in.nextString();
				String millis = text.replaceAll("[^0-9-]", "");
				return millis.isEmpty() ? null : new Date(Long.parseLong(millis));
			}
		}).create();
	}

	/** Gson instances are made on each call; there is none kept to delete. */
	public static void deleteGsonInstance() {
	}

	public static boolean isJson(Object value) {
		return value != null && JsonUtils.isJson(value.toString());
	}
}
