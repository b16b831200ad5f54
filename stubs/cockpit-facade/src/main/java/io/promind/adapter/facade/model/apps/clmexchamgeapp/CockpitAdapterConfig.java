/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.apps.clmexchamgeapp;

import java.util.ArrayList;
import java.util.List;

/** The item types an adapter delivers in a context. */
public class CockpitAdapterConfig {

	private String adapterKey;
	private String contextKey;
	private final List<CockpitAdapterConfigItemType> itemTypes = new ArrayList<>();

	/** The item type of that key, added when it is new. */
	public CockpitAdapterConfigItemType addItemType(String key, String name) {
		for (CockpitAdapterConfigItemType itemType : itemTypes) {
			if (key == null ? itemType.getKey() == null : key.equals(itemType.getKey())) {
				return itemType;
			}
		}
		CockpitAdapterConfigItemType itemType = new CockpitAdapterConfigItemType(key, name);
		itemTypes.add(itemType);
		return itemType;
	}

	public String getAdapterKey() {
		return adapterKey;
	}

	public void setAdapterKey(String adapterKey) {
		this.adapterKey = adapterKey;
	}

	public String getContextKey() {
		return contextKey;
	}

	public void setContextKey(String contextKey) {
		this.contextKey = contextKey;
	}
}
