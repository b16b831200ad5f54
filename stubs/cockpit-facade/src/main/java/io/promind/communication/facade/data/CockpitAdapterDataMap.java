/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

import java.util.LinkedHashMap;
import java.util.List;

/** Records by their key (the group), in the order they were added. */
public class CockpitAdapterDataMap extends LinkedHashMap<String, CockpitAdapterDataEntry> {

	private static final long serialVersionUID = 1L;

	private String itemType;

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	/** The field of the record at that position; null when there is none. */
	public String getValueByIndex(int index, String key) {
		if (index < 0 || index >= size()) {
			return null;
		}
		Object value = values().stream().skip(index).findFirst().get().get(key);
		return value == null ? null : value.toString();
	}

	/** The records of the list, keyed by their position. */
	public void setData(List<CockpitAdapterDataEntry> records) {
		clear();
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				put(String.valueOf(i), records.get(i));
			}
		}
	}

	/** Sets a field of the record (a new one for that key when none is given) and returns the record. */
	public CockpitAdapterDataEntry preparedataEntry(CockpitAdapterDataEntry entry, String recordKey, String key, Object value) {
		CockpitAdapterDataEntry record = entry != null ? entry : new CockpitAdapterDataEntry();
		record.setRecordKey(recordKey);
		record.put(key, value);
		return record;
	}

	/** Adds the record under its record key. */
	public void addDataEntry(CockpitAdapterDataEntry entry) {
		if (entry != null) {
			put(entry.getRecordKey(), entry);
		}
	}

	public void addDataEntry(String group, String key, Object value) {
		computeIfAbsent(group, g -> new CockpitAdapterDataEntry()).put(key, value);
	}
}
