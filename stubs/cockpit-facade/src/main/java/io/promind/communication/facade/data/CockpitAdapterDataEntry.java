/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

import java.util.LinkedHashMap;

/** One record: its fields by name. */
public class CockpitAdapterDataEntry extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/** The key of the record in its data map. */
	private transient String recordKey;

	public String getRecordKey() {
		return recordKey;
	}

	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}

	public String getAsString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}
