/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

import java.util.LinkedHashMap;

/** One record: its fields by name. */
public class CockpitAdapterDataEntry extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public String getAsString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}
