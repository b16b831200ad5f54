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

	/** The records of the list, keyed by their position. */
	public void setData(List<CockpitAdapterDataEntry> records) {
		clear();
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				put(String.valueOf(i), records.get(i));
			}
		}
	}

	public void addDataEntry(String group, String key, Object value) {
		computeIfAbsent(group, g -> new CockpitAdapterDataEntry()).put(key, value);
	}
}
