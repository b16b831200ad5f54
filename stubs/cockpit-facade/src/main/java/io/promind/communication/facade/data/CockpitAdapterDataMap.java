/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

import java.util.LinkedHashMap;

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

	public void addDataEntry(String group, String key, Object value) {
		computeIfAbsent(group, g -> new CockpitAdapterDataEntry()).put(key, value);
	}
}
