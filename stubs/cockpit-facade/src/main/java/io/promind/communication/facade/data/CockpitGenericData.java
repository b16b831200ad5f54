/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A list of key/value entries, and the records of a data map. */
public class CockpitGenericData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<CockpitGenericDataEntry> data = new ArrayList<>();
	private CockpitAdapterDataMap dataMap;

	public List<CockpitGenericDataEntry> getData() {
		if (data == null) {
			data = new ArrayList<>();
		}
		return data;
	}

	public void setData(List<CockpitGenericDataEntry> data) {
		this.data = data;
	}

	public void addDataEntry(CockpitGenericDataEntry entry) {
		getData().add(entry);
	}

	public void addDataEntry(String key, Object value) {
		addDataEntry(new CockpitGenericDataEntry(key, value));
	}

	/** The value of the first entry with that key, or null. */
	public Object getDataEntryValue(String key) {
		for (CockpitGenericDataEntry entry : getData()) {
			if (entry != null && key != null && key.equals(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	public String getDataEntryValueAsString(String key) {
		Object value = getDataEntryValue(key);
		return value == null ? null : value.toString();
	}

	public CockpitAdapterDataMap getDataMap() {
		return dataMap;
	}

	public void setDataMap(CockpitAdapterDataMap dataMap) {
		this.dataMap = dataMap;
	}
}
